// Stand-in for the ironSource LevelPlay SDK (host of the custom adapters, not served by any registry): the settings an ad unit is built with.
package com.ironsource.mediationsdk.model;

public class NetworkSettings {
}
