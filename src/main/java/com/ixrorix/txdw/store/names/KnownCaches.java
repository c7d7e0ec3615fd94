package com.ixrorix.txdw.store.names;

import java.util.Arrays;
import java.util.Collection;

/**
 * The file names of the games' texture listings: type one is VC (8-byte headers), type two SA
 * (16-byte headers).
 */
public final class KnownCaches {

    private KnownCaches() {
    }

    public static final class Lists {
        private static final Collection<String> TYPE_ONE = Arrays.asList("gamemisc.txt", "gta3hi.txt", "gta3img.txt", "hud.txt", "menu.txt");
        private static final Collection<String> TYPE_TWO = Arrays.asList("cutscene.txt", "gta_int.txt", "gta3.txt", "menu.txt", "mobile.txt", "player.txt", "playerhi.txt", "txd.txt", "samp.txt");

        private Lists() {
        }

        public static Collection<String> typeOneNames() {
            return TYPE_ONE;
        }

        public static Collection<String> typeTwoNames() {
            return TYPE_TWO;
        }
    }
}
