// Stand-in for Play Games' Player (not served by the registry): only declared as a field type.
package com.google.android.gms.games;

public interface Player {
}
