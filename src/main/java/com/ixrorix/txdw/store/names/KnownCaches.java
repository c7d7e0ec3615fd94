package com.ixrorix.txdw.store.names;

import java.util.Arrays;
import java.util.Collection;

/**
 * The file names of the games' texture listings: VC ones (8-byte headers) and SA ones (16-byte
 * headers).
 */
public final class KnownCaches {

    private KnownCaches() {
    }

    public static final class Lists {
        private static final Collection<String> VC = Arrays.asList("gamemisc.txt", "gta3hi.txt", "gta3img.txt", "hud.txt", "menu.txt");
        private static final Collection<String> SA = Arrays.asList("cutscene.txt", "gta_int.txt", "gta3.txt", "menu.txt", "mobile.txt", "player.txt", "playerhi.txt", "txd.txt", "samp.txt");

        private Lists() {
        }

        public static Collection<String> vcNames() {
            return VC;
        }

        public static Collection<String> saNames() {
            return SA;
        }
    }
}
