/*
 * Wraps the platform class android.os.UpdateEngine through reflection. The class is loaded by name
 * and one instance is created lazily on first use, and each public method looks up the same-named
 * declared method and invokes it on that instance. bind adapts a platform callback to the local
 * UpdateEngineCallback, converting integer status and error codes into the Status and Error enums;
 * the progress and final result of applyPayload arrive through that callback. Reflection failures
 * surface as exceptions from Class.forName, getDeclaredMethod or invoke.
 */
package tv.evtaro.android.ab_firmware_updater

@Suppress("unused")
@Deprecated("Unused")
class UpdateEngine {
    /**
     * This serves only no-argument methods; getDeclaredMethod matches the exact name and parameter
     * list declared on that class.
     */
    private fun invoke(methodName:String){
        clazz.getDeclaredMethod(methodName).invoke(updateEngineInstance)
    }
    fun cancel(){
        invoke(CANCEL_METHOD_NAME)
    }
    fun suspend(){
        invoke(SUSPEND_METHOD_NAME)
    }
    fun resume(){
        invoke(RESUME_METHOD_NAME)
    }
    fun resetStatus(){
        invoke(RESET_STATUS_METHOD_NAME)
    }
    fun setShouldSwitchSlotOnReboot(payloadMetadataFilename:String){
        clazz.getDeclaredMethod(SET_SHOULD_SWITCH_SLOT_ON_REBOOT_METHOD_NAME, String::class.java)
            .invoke(updateEngineInstance, payloadMetadataFilename)
    }
    fun resetShouldSwitchSlotOnReboot(){
        invoke(RESET_SHOULD_SWITCH_SLOT_ON_REBOOT_METHOD_NAME)
    }
    /**
     * invoke returns the platform's boolean boxed, which is then cast back to Boolean.
     */
    fun unbind() = clazz.getDeclaredMethod(UNBIND_METHOD_NAME).invoke(updateEngineInstance) as Boolean
    fun verifyPayloadMetadata(payloadMetadataFilename:String){
        clazz.getDeclaredMethod(VERIFY_PAYLOAD_METADATA_METHOD_NAME, String::class.java)
            .invoke(updateEngineInstance, payloadMetadataFilename)
    }


    fun cleanupAppliedPayload(): Error {
        // The integer result is mapped through Error.from, which throws for a code with no
        // matching entry.
        return Error.from(clazz.getDeclaredMethod(CLEANUP_APPLIED_PAYLOAD_METHOD_NAME).invoke(updateEngineInstance) as Int)
    }
    fun bind(callback:UpdateEngineCallback): Boolean {
        // Each platform callback forwards to the caller's callback after converting the raw codes
        // to enum values.
        val updateEngineCallback = object : android.os.UpdateEngineCallback() {
            override fun onStatusUpdate(status: Int, percent: Float) {
                callback.onStatusUpdate(Status.from(status), percent)
            }
            override fun onPayloadApplicationComplete(errorCode: Int) {
                callback.onPayloadApplicationComplete(Error.from(errorCode))
            }
        }
        return clazz.getDeclaredMethod(BIND_METHOD_NAME, android.os.UpdateEngineCallback::class.java)
            .invoke(updateEngineInstance, updateEngineCallback) as Boolean
    }
    fun applyPayload(spec: FirmwarePayloadSpec) {
        // javaPrimitiveType yields long.class, matching primitive long parameters that a boxed
        // Long class would not match; the property list is passed as String[].
        clazz.getDeclaredMethod(APPLY_PAYLOAD_METHOD_NAME,
            String::class.java,
            Long::class.javaPrimitiveType!!,
            Long::class.javaPrimitiveType!!,
            Array<String>::class.java
        ).invoke(updateEngineInstance, spec.url, spec.offset, spec.size, spec.properties.toTypedArray())
    }


    interface UpdateEngineCallback {
        fun onStatusUpdate(status: Status, percent: Float)
        fun onPayloadApplicationComplete(error: Error)

    }
    /**
     * Lazy, so the class lookup happens on first use and at most once per wrapper.
     */
    private val clazz: Class<*> by lazy { Class.forName(UPDATE_ENGINE_CLASS_NAME) }
    private val updateEngineInstance: Any by lazy { clazz.getConstructor().newInstance() }
    /**
     * Codes not listed here, such as 2, 3 or 13 to 50, have no entry.
     */
    enum class Error(val value: Int) {
        SUCCESS(0), GENERIC_ERROR(1), FILESYSTEM_COPIER_ERROR(4), POST_INSTALL_RUNNER_ERROR(5), PAYLOAD_MISMATCHED_TYPE_ERROR(
            6
        ),
        INSTALL_DEVICE_OPEN_ERROR(7), KERNEL_DEVICE_OPEN_ERROR(8), DOWNLOAD_TRANSFER_ERROR(9), PAYLOAD_HASH_MISMATCH_ERROR(
            10
        ),
        PAYLOAD_SIZE_MISMATCH_ERROR(11), DOWNLOAD_PAYLOAD_VERIFICATION_ERROR(12), PAYLOAD_TIMESTAMP_ERROR(51), UPDATED_BUT_NOT_ACTIVE(
            52
        ),
        NOT_ENOUGH_SPACE(60), DEVICE_CORRUPTED(61);

        companion object {
            /**
             * first throws NoSuchElementException when nothing matches; for example, from(2)
             * fails, while from(60) gives NOT_ENOUGH_SPACE.
             */
            fun from(value: Int) = entries.first { it.value == value }
        }
    }

    enum class Status(val value: Int) {
        IDLE(0), CHECKING_FOR_UPDATE(1), UPDATE_AVAILABLE(2), DOWNLOADING(3), VERIFYING(4), FINALIZING(
            5
        ),
        UPDATED_NEED_REBOOT(6), REPORTING_ERROR_EVENT(7), ATTEMPTING_ROLLBACK(8), DISABLED(9);

        companion object {
            /**
             * Lookup works the same way as in Error; for example, from(3) gives DOWNLOADING, and
             * an unknown code throws.
             */
            fun from(value: Int) = entries.first { it.value == value }
        }
    }
    /**
     * These strings must exactly match the platform's method names, because every call is resolved
     * by name at runtime.
     */
    companion object{
        private const val CLEANUP_APPLIED_PAYLOAD_METHOD_NAME = "cleanupAppliedPayload"
        private const val BIND_METHOD_NAME = "bind"
        private const val APPLY_PAYLOAD_METHOD_NAME = "applyPayload"
        private const val UPDATE_ENGINE_CLASS_NAME = "android.os.UpdateEngine"
        private const val CANCEL_METHOD_NAME = "cancel"
        private const val SUSPEND_METHOD_NAME = "suspend"
        private const val RESUME_METHOD_NAME = "resume"
        private const val RESET_STATUS_METHOD_NAME = "resetStatus"
        private const val SET_SHOULD_SWITCH_SLOT_ON_REBOOT_METHOD_NAME = "setShouldSwitchSlotOnReboot"
        private const val RESET_SHOULD_SWITCH_SLOT_ON_REBOOT_METHOD_NAME = "resetShouldSwitchSlotOnReboot"
        private const val UNBIND_METHOD_NAME = "unbind"
        private const val VERIFY_PAYLOAD_METADATA_METHOD_NAME = "verifyPayloadMetadata"
    }
}
