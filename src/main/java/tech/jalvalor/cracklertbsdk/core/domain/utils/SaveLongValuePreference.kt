/*
 * A suspend transform that stores the Long fixed at construction under AdConstants.longValueKey,
 * replacing any earlier value.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.cracklertbsdk.vast.AdConstants

class SaveLongValuePreference(private val value: Long) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AdConstants.longValueKey] = value
    }
}
