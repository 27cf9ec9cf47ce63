/*
 * Lists the device and runtime conditions that can be reported. RiskReport treats six of them as
 * blocking. TEST_KEYS_BUILD, ADB_ENABLED and DEVELOPER_OPTIONS are carried in a report but never
 * stop a transaction alone.
 */
package ng.com.gwabs.softpos.security

// Reportable device and runtime risk signals.
enum class RiskSignal {
    DEBUGGER_ATTACHED,       // a debugger/tracer is attached to the running app
    ROOT_INDICATORS,         // root tooling detected
    TEST_KEYS_BUILD,         // device runs a test-keys build
    EMULATOR,                // running on an emulator / virtual device
    ADB_ENABLED,             // USB debugging enabled
    DEVELOPER_OPTIONS,       // developer options toggled on
    UNTRUSTED_ACCESSIBILITY_SERVICE, // an un-allowlisted accessibility service is enabled
    HOOKING_FRAMEWORK,       // a runtime-instrumentation framework is present in the process
    SIGNATURE_MISMATCH,      // APK signer does not match the expected certificates
}
