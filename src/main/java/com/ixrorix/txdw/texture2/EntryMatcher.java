/*
 * Pairs each texture name read from the TXD at txdUri with a descriptor from listNew, giving one
 * DffCheckItem per name in the file's order. An exact name match gives type 1, a case-insensitive
 * match gives type 2, and no match gives type 0 with an empty matched name.
 */
package com.ixrorix.txdw.texture2;

import android.content.Context;
import android.net.Uri;

import com.ixrorix.txdw.texture.DffCheckItem;
import com.ixrorix.txdw.texture.TextureDescriptor;
import com.ixrorix.txdw.texture.TxdFile;

import java.util.ArrayList;
import java.util.List;

public class EntryMatcher {
    private List<DffCheckItem> entries = new ArrayList<>();

    public EntryMatcher(Uri txdUri, Context ctx, List<TextureDescriptor> listNew) {
        List<String> list = new TxdFile(txdUri, ctx).getNames();

        for (String cur : list) {
            boolean match = false;
            int matchType = 0;
            String goodName = "";

            // very good match

            for (TextureDescriptor elem : listNew) {
                if (cur.equals(elem.getName())) {
                    matchType = 1;
                    goodName = elem.getName();
                    match = true;

                    break;
                }
            }

            // The case-insensitive pass runs only when no exact match exists, so an exact match
            // wins even if a case-only match comes earlier in listNew.
            if (!match) {
                // normal match

                for (TextureDescriptor elem : listNew) {
                    if (cur.equalsIgnoreCase(elem.getName())) {
                        matchType = 2;
                        goodName = elem.getName();
                        match = true;

                        break;
                    }
                }
            }

            entries.add(new DffCheckItem(cur, goodName, matchType));
        }
    }

    public List<DffCheckItem> getEntries() {
        return entries;
    }
}
