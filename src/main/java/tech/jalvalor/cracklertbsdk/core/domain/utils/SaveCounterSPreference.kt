/*
 * A suspend transform that writes the current AdUtils.counterS value, widened to Long, under
 * counterSKey when invoked.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.AdConstants

class SaveCounterSPreference : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AdConstants.counterSKey] = AdUtils.counterS.get().toLong()
    }
}
