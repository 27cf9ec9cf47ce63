/*
 * Groups the service catalog, the business's enabled service codes and per-device selections.
 */
package ng.com.gwabs.merchant.tms

data class MerchantServicesSnapshot(
    val services: List<MerchantServiceCatalogItem>,
    val businessEnabledServices: Set<String>,
    val devices: List<DeviceServiceSelectionItem>,
)
