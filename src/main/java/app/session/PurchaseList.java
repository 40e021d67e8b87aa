/*
 * Keeps the purchases read from an XML document in which each child element of the root carries
 * desde, hasta, id and timestamp attributes. parse reads the string with a pull parser and drops
 * entries that have already ended. It replaces the id map only when matchesAll reports a
 * difference, and then filterActive adds the entries valid at parse time to the active list.
 * isActive reads a flag on the stored Purchase, while getActivePurchases, isEmpty and matchesList
 * work on the active list, so answers hold as of the last parse that reported a change.
 */
package app.session;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.params.AttributeReader;
import app.params.ObjectMap;

public class PurchaseList {
    private String xml;
    private ObjectMap purchasesById;
    private final ArrayList activePurchases;

    /**
     * Both collections exist before parse runs, since parse compares against them and fills them;
     * a null string leaves both empty.
     */
    PurchaseList( String appleXml ) {
        this.activePurchases = new ArrayList();
        this.purchasesById = new ObjectMap();
        this.parse( appleXml );
    }

    /**
     * Looks up the stored entry with the same id; the result is true only when one exists and
     * sameRange holds, so a different from, to or active flag counts as a mismatch.
     */
    private boolean matchesStored( Purchase purchase ) {
        Purchase someone = (Purchase) this.purchasesById.get(Purchase.idOf(purchase));
        return someone != null && someone.sameRange(purchase);
    }

    /**
     * A null map or a size unlike the stored map's is a mismatch at once; otherwise every entry
     * must find its stored match, so two empty maps match.
     */
    private boolean matchesAll( ObjectMap exchanging ) {
        boolean match = false;

        if( exchanging != null && exchanging.size() == this.purchasesById.size() ) {
            match = true;
            for( Iterator<Purchase> it = exchanging.values().iterator(); it.hasNext(); ) {
                if( !this.matchesStored(it.next() ) ) {
                    match = false;
                    break;
                }
            }
        }
        return match;
    }

    /**
     * Calls checkActive on each stored purchase, which also records the result in its active flag,
     * and appends those that pass; the capacity call only avoids regrowth while appending.
     */
    private void filterActive( long currentTime ) {
        this.activePurchases.ensureCapacity(this.purchasesById.size());

        for( Iterator<Purchase> it = this.purchasesById.values().iterator(); it.hasNext(); ) {
            Purchase purchase;

            purchase = it.next();
            if( purchase.checkActive( currentTime ) )
                this.activePurchases.add(purchase);
        }
    }

    //<editor-fold desc="GETTERS">

    public boolean isActive( String id ) {
        // Uses the flag last stored by checkActive, so the answer is as of the last filterActive
        // run rather than the current time; an unknown id gives false.
        Purchase purchase = (Purchase) this.purchasesById.get(id);
        return purchase != null && Purchase.activeOf( purchase );
    }

    public ArrayList getActivePurchases() {
        // The copy keeps callers from adding to or removing from the internal list; the Purchase
        // objects themselves are shared.
        return new ArrayList( this.activePurchases );
    }

    String getXml() {
        return this.xml != null ? this.xml : "";
    }

    //</editor-fold>
    //<editor-fold desc="BOOLEANS">

    public boolean isEmpty() {
        return this.activePurchases.size() == 0;
    }

    public boolean matchesList( ArrayList exchanging ) {
        boolean match = false;

        // The size is checked against the active list, while each element is looked up in the id
        // map through matchesStored.
        if( exchanging != null && exchanging.size() == this.activePurchases.size() ) {
            match = true;
            for( Iterator<Purchase> it = exchanging.iterator(); it.hasNext(); ) {
                if( !this.matchesStored(it.next() ) ) {
                    match = false;
                    break;
                }
            }
        }
        return match;
    }

    //</editor-fold>
    //<editor-fold desc="PUBLIC_OPERATIONS">

    boolean parse( String appleXml ) {
        XmlPullParser xmlParser;
        AttributeReader parser = null;
        Exception err;
        Purchase purchase;
        long currentTime;
        ObjectMap purchasesById;
        boolean changes = false;

        // A null string changes nothing and returns false; an empty string yields an empty map,
        // which replaces a non-empty stored one.
        if( appleXml != null ) {

            // One timestamp in milliseconds serves both the ended check below and filterActive, so
            // both tests agree.
            currentTime = new Date().getTime();
            purchasesById = new ObjectMap();
            this.xml = appleXml;

            if( this.xml.length() > 0 ) {
                xmlParser = Xml.newPullParser();

                try {
                    xmlParser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );

                    parser = new AttributeReader( xmlParser );
                    xmlParser.setInput( new StringReader( this.xml ) );
                    // Each child element of the root tag is one purchase
                    if( xmlParser.nextTag() == XmlPullParser.START_TAG ) {
                        while( xmlParser.next() != XmlPullParser.END_TAG ) {
                            // Text and other non-start events between children are passed over.
                            if( xmlParser.getEventType() != XmlPullParser.START_TAG )
                                continue;
                            purchase = new Purchase(parser);
                            // Entries whose end is already past are never stored; ones that start
                            // in the future are kept but will not be active.
                            if( !purchase.hasEnded(currentTime))
                                purchasesById.put(Purchase.idOf(purchase), purchase);
                            parser.skipElement();
                        }
                    }

                } catch( XmlPullParserException e ) {
                    err = e;
                    Log.e( "JGUserPurchaseList", "error parsing document: " + err.getMessage() );
                } catch( IOException e ) {
                    err = e;
                    Log.e( "JGUserPurchaseList", "error parsing document:" + err.getMessage() );
                }

            }
            // Replacement and filtering run only on a difference, and the returned flag reports
            // whether they ran.
            if( !this.matchesAll(purchasesById) ) {
                changes = true;
                this.purchasesById = purchasesById;
                this.filterActive(currentTime);
            }
        }
        return changes;
    }

    //</editor-fold>
    //<editor-fold desc="INTERNAL_CLASSES">
    public static class Purchase {
        private String id;
        private long from;
        private long to;
        private long timestamp;
        private boolean active;

        /**
         * Attributes are read as seconds in doubles and rounded to milliseconds, so desde 1.5
         * becomes 1500. A missing desde starts at 0 and a missing id becomes an empty string.
         * active stays false until checkActive runs.
         */
        private Purchase( AttributeReader parser ) {
            this.from = Math.round(parser.getDoubleAttribute("desde", 0) * 1000);
            // to 9999
            this.to = Math.round(parser.getDoubleAttribute("hasta", 2.533759704E11) * 1000);
            this.id = parser.getAttributeOr("id", "");
            this.active = false;
            this.timestamp = Math.round(parser.getDoubleAttribute("timestamp", 0) * 1000);
        }

        static boolean activeOf( Purchase it ) {
            return it.active;
        }

        static String idOf( Purchase it ) {
            return it.id;
        }

        //<editor-fold desc="GETTERS">

        boolean sameRange( Purchase other ) {
            // Matches on the active flag and both bounds; id and timestamp are not compared.
            return this.active == other.active && this.from == other.from && this.to == other.to;
        }

        public String getId() {
            return this.id;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        //</editor-fold>
        //<editor-fold desc="BOOLEANS">

        /**
         * @param currentTime Current time in milliseconds.
         * @return True if purchase has already ended.
         */
        public boolean hasEnded( long currentTime ) {
            // Ended means strictly past: with to 5000 and now 5000 the difference is 0, so the
            // purchase has not ended.
            return this.to - currentTime < 0;
        }

        public boolean checkActive( long currentTime ) {
            // Both bounds are exclusive and the result is stored in active: with from 1000 and to
            // 5000, now 1000 gives false and now 1001 gives true.
            return this.active = ( currentTime - this.from > 0 && this.to - currentTime > 0 );
        }

        //</editor-fold>
    }

    //</editor-fold>
}
