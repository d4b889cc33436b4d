/*
 * Stand-in for the Unity engine's player lifecycle listener (Unity itself is not rebuilt here):
 * the two callbacks that UnityPlayerAppcompatActivity implements.
 */
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
