/*
 * Keeps static references to a set of ad network objects and forwards the Activity lifecycle calls
 * (create, resume, pause) to each one that exists, in one fixed order. As a FallbackListener it
 * also chooses which network to try next: loadNextFallbackNetwork advances a shared index, scans
 * slots up to maxFallbackIndex, wires the chosen network back to this manager and asks it to show
 * in a view found under the given one. All state is static, so every instance shares the same
 * index and network objects. With useEighthFallback set false, the scan picks nothing and a call
 * only advances the index.
 */
package com.mivorio.dev634306.app653003;

import android.app.Activity;
import android.view.View;

public final class FallbackManager implements FallbackListener {
    private static NativeNetwork nativeNetwork;
    private static PopupNetwork secondNetwork;
    private static SplashNetwork thirdNetwork;
    private static BackupNetwork backupNetwork;
    private static NoOpAdNetworkM noOpNetwork;
    private static VideoNetwork videoNetwork;
    private static NoOpAdNetworkL noOpNetworkL;
    private static NoOpAdNetworkK noOpNetworkK;
    private static RewardNetwork rewardNetwork;
    /**
     * Position of the last fallback slot tried, shared by all instances; resetFallbackIndex sets
     * it back to 0 and each loadNextFallbackNetwork call with a non-null view raises it by at
     * least one.
     */
    private static int currentFallbackIndex;
    private static final boolean useEighthFallback;
    /**
     * Highest slot number the fallback scan will check; fixed once in the static block.
     */
    private static final int maxFallbackIndex;

    private static final boolean debugMode;
    private static int slotIndexA;
    private static int slotIndexB;
    private static int slotIndexC;
    private static int slotIndexD;
    private static int slotIndexE;
    private static int slotIndexF;
    private static int slotIndexG;
    private static int slotIndexH;
    private static int slotIndexI;
    private static int slotIndexJ;
    private static int slotIndexK;
    private static int slotIndexL;
    private static int slotIndexM;
    private static int slotIndexN;
    private static int slotIndexO;
    private static int slotIndexP;
    private static int slotIndexQ;
    private static int slotIndexR;
    private static int slotIndexS;
    private static int slotIndexT;
    private static boolean sessionFlag;

    private static NetworkHelper firstNetwork;

    static {
        boolean hasEighth = false;
        useEighthFallback = false;
        debugMode = false;
        slotIndexA = -1;
        slotIndexB = -1;
        slotIndexC = -1;
        slotIndexD = -1;
        slotIndexE = 0;
        slotIndexF = -1;
        slotIndexG = -1;
        slotIndexH = -1;
        slotIndexI = -1;
        slotIndexJ = -1;
        slotIndexK = -1;
        slotIndexL = -1;
        slotIndexM = -1;
        slotIndexN = -1;
        slotIndexO = -1;
        slotIndexP = -1;
        slotIndexQ = -1;
        slotIndexR = -1;
        slotIndexS = -1;
        slotIndexT = -1;
        sessionFlag = false;

        if (useEighthFallback) {
            hasEighth = true;
        }
        // Always 9 whatever the flag: max(0, 9) = 9 when hasEighth is false and max(1, 9) = 9 when
        // it is true.
        maxFallbackIndex = Math.max(hasEighth ? 1 : 0, 9);
    }

    /**
     * Each network is null-checked because one may not have been created yet; backupNetwork, for
     * one, is built only on demand in loadNextFallbackNetwork.
     */
    static void dispatchCreate(Activity container) {
        if (firstNetwork != null) {
            firstNetwork.onCreate(container);
        }
        if (secondNetwork != null) {
            secondNetwork.onCreate(container);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onCreate(container);
        }
        if (nativeNetwork != null) {
            nativeNetwork.onCreate(container);
        }
        if (backupNetwork != null) {
            backupNetwork.onCreate(container);
        }
        if (noOpNetwork != null) {
            noOpNetwork.onCreate(container);
        }
        if (videoNetwork != null) {
            videoNetwork.onCreate(container);
        }
        if (noOpNetworkL != null) {
            noOpNetworkL.onCreate(container);
        }
        if (noOpNetworkK != null) {
            noOpNetworkK.onCreate(container);
        }
        if (rewardNetwork != null) {
            rewardNetwork.onCreate(container);
        }
    }

    static void warmUp() {
    }

    /**
     * Same fixed order and null checks as dispatchCreate, passing on onResume.
     */
    static void dispatchResume(Activity container) {
        if (firstNetwork != null) {
            firstNetwork.onResume(container);
        }
        if (secondNetwork != null) {
            secondNetwork.onResume(container);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onResume(container);
        }
        if (nativeNetwork != null) {
            nativeNetwork.onResume(container);
        }
        if (backupNetwork != null) {
            backupNetwork.onResume(container);
        }
        if (noOpNetwork != null) {
            noOpNetwork.onResume(container);
        }
        if (videoNetwork != null) {
            videoNetwork.onResume(container);
        }
        if (noOpNetworkL != null) {
            noOpNetworkL.onResume(container);
        }
        if (noOpNetworkK != null) {
            noOpNetworkK.onResume(container);
        }
        if (rewardNetwork != null) {
            rewardNetwork.onResume(container);
        }
    }

    static void prepare() {
    }

    /**
     * Same fixed order and null checks as dispatchCreate, passing on onPause.
     */
    static void dispatchPause(Activity container) {
        if (firstNetwork != null) {
            firstNetwork.onPause(container);
        }
        if (secondNetwork != null) {
            secondNetwork.onPause(container);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onPause(container);
        }
        if (nativeNetwork != null) {
            nativeNetwork.onPause(container);
        }
        if (backupNetwork != null) {
            backupNetwork.onPause(container);
        }
        if (noOpNetwork != null) {
            noOpNetwork.onPause(container);
        }
        if (videoNetwork != null) {
            videoNetwork.onPause(container);
        }
        if (noOpNetworkL != null) {
            noOpNetworkL.onPause(container);
        }
        if (noOpNetworkK != null) {
            noOpNetworkK.onPause(container);
        }
        if (rewardNetwork != null) {
            rewardNetwork.onPause(container);
        }
    }

    static void release() {
    }

    /**
     * Starts the fallback chain over, so the next loadNextFallbackNetwork call scans from slot 1
     * again.
     */
    @Override
    public final void resetFallbackIndex() {
        currentFallbackIndex = 0;
    }

    /**
     * Picks the first enabled slot after the current one and tries to show that network in a view
     * found under the given view.
     */
    @Override
    public final void loadNextFallbackNetwork(Activity container, View view) {
        // A null view makes the call do nothing at all; the index is not advanced.
        if (view != null) {
            // The index moves forward before the scan, so repeated calls keep progressing even
            // when no slot matches. For example, from 0 the scan covers slots 1 through 9.
            int nextIndex = currentFallbackIndex + 1;
            currentFallbackIndex = nextIndex;
            AdNetwork network = null;
            // Only slot 8 (the backup network) can be picked, and only when it is enabled.
            for (; nextIndex <= maxFallbackIndex; nextIndex++) {
                if (useEighthFallback && nextIndex == 8) {
                    currentFallbackIndex = nextIndex;
                    // Created once on first use and then reused on later calls.
                    if (backupNetwork == null) {
                        backupNetwork = new BackupNetwork();
                    }
                    network = backupNetwork;
                    break;
                }
            }
            // Registers this manager as the network's listener so the network can call back into
            // the fallback chain, and marks it as running in fallback mode.
            if (network != null) {
                network.listener = this;
                network.fallbackEnabled = true;
            }
            if (network != null) {
                // The network's own priority value is passed to ViewFinder.findView to pick the
                // target view; if none is found, nothing is shown.
                View target = ViewFinder.findView(view, network.getPriority());
                if (target != null) {
                    network.canShowIn(container, target);
                }
            }
        }
    }
}
