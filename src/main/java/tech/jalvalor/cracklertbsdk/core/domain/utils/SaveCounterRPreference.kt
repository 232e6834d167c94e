/*
 * A suspend transform that writes the current AdUtils.counterR value, widened to Long, under
 * counterRKey when invoked.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.AdConstants

class SaveCounterRPreference : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AdConstants.counterRKey] = AdUtils.counterR.get().toLong()
    }
}
