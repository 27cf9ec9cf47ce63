package ng.com.gwabs.merchant.ui

/** One Services-tile row. */
internal data class ServiceTileSpec(
    val destination: MerchantDestination, val title: String, val icon: DrawerIconKind,
)
