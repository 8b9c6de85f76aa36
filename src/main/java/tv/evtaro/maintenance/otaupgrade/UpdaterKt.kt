/*
 * Reads the update config from a file on the IO dispatcher. A null result from readDefCfg throws
 * NullPointerException to the caller.
 */
package tv.evtaro.maintenance.otaupgrade

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tv.evtaro.maintenance.otaupgrade.extra.UpdateConfig

suspend fun getFileUpdateConfig(
    file: String
): UpdateConfig = withContext(Dispatchers.IO) {
    UpdateConfig.readDefCfg(file)!!
}
