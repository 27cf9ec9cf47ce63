/*
 * Lists the payment processors; NONE means no processor is active.
 */
package ng.com.gwabs.merchant.ui

enum class ActiveProcessor { NONE, GWABS_MANAGED, CRADLE, TEASY }
