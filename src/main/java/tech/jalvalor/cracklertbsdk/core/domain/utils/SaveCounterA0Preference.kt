/*
 * A suspend transform that writes the current AdUtils.counterA0 value, widened to Long, under
 * counterA0Key when invoked.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.AdConstants

class SaveCounterA0Preference : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AdConstants.counterA0Key] = AdUtils.counterA0.get().toLong()
    }
}
