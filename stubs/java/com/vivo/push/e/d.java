// Stand-in for the vivo push SDK's profileId manager; the push service that keeps the ids is not rebuilt: its stand-in keeps them in memory.
package com.vivo.push.e;

import com.vivo.push.restructure.request.IPushRequestCallback;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Add, delete and delete-all queue e, f and g on the push executor; each runs
 * sendProfileIdRequest with operation 1, 2 or 3, whose answer (0) reaches the callback.
 */
public final class d {

    private static final d INSTANCE = new d();

    private final Set<String> mProfileIds = new LinkedHashSet<>();

    private d() {
    }

    public static d a() {
        return INSTANCE;
    }

    public void addProfileId(String profileId, IPushRequestCallback<Integer> callback) {
        com.vivo.push.util.g.a().execute(new e(this, profileId, callback));
    }

    public void deleteProfileId(String profileId, IPushRequestCallback<Integer> callback) {
        com.vivo.push.util.g.a().execute(new f(this, profileId, callback));
    }

    public void deleteAllProfileIds(IPushRequestCallback<Integer> callback) {
        com.vivo.push.util.g.a().execute(new g(this, callback));
    }

    /** Sends operation 1 (add), 2 (delete) or 3 (delete all) to the push service stand-in. */
    static void sendProfileIdRequest(d owner, String profileId, IPushRequestCallback<Integer> callback, int operation) {
        Callable<Integer> request = () -> owner.perform(profileId, operation);
        com.vivo.push.restructure.request.d.a().a(
                new com.vivo.push.restructure.request.b<>(request, callback, 3000L));
    }

    private int perform(String profileId, int operation) {
        synchronized (mProfileIds) {
            switch (operation) {
                case 1:
                    mProfileIds.add(profileId);
                    break;
                case 2:
                    mProfileIds.remove(profileId);
                    break;
                case 3:
                    mProfileIds.clear();
                    break;
            }
            com.vivo.push.util.t.b("profileIds: " + mProfileIds);
            return 0;
        }
    }
}
