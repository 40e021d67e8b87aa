/*
 * Holds the subscriptions read from an XML document in which each child element of the root
 * describes one subscription. parse turns each child into a Subscription and drops those already
 * ended. It sorts the rest by priority, with locked ones first within a priority, and replaces the
 * stored list only when sameAs finds a difference. Each Subscription turns its programa, area and
 * guia attributes into an SQL query selecting id_senda values, which callers read through
 * getWhere. sameAs depends on both lists being in that sorted order.
 */
package app.session;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.params.AttributeReader;

public class SubscriptionList {
    private ArrayList subscriptions;
    private String xml;

    /**
     * fullAccess is passed to every parsed Subscription, where it replaces the attribute dates
     * with a fixed range.
     */
    public SubscriptionList( String appleXml, boolean fullAccess ) {
        this();
        this.parse(appleXml, fullAccess);
    }

    /**
     * Starts with an empty list, so the first parse compares against it.
     */
    private SubscriptionList() {
        this.xml = null;
        this.subscriptions = new ArrayList();
    }

    /**
     * Both lists are expected in the order that parse sorts them into. For each stored
     * subscription, the search in exchanging begins at sampleIndex, the index in this list where
     * the current run of equal priority and locked values began. It stops at the first item with
     * another priority or locked state, and if nothing in that span matches by sameAs, the lists
     * differ.
     */
    private boolean sameAs( ArrayList exchanging ) {
        boolean sameList;
        int i;
        Subscription subscription;
        Subscription sampleSubscription;
        Subscription oneSubscription;
        int sampleIndex;

        // Lists of different sizes never match, and two empty lists match.
        if( exchanging.size() != this.subscriptions.size() )
            return false;
        if( this.subscriptions.size() > 0 ) {
            sampleSubscription = ( Subscription ) this.subscriptions.get(0);
            sampleIndex = 0;

            for( i = 0; i < this.subscriptions.size(); i++ ) {
                int j;

                subscription = ( Subscription ) this.subscriptions.get(i);
                // A new run starts whenever priority or locked differs from the run's first
                // element; priorities 1, 1, 2 give runs starting at 0 and 2.
                if( Subscription.priorityOf( subscription ) != Subscription.priorityOf( sampleSubscription ) ||
                        Subscription.lockedOf( subscription ) != Subscription.lockedOf( sampleSubscription ) ) {
                    sampleSubscription = ( Subscription ) this.subscriptions.get(i);
                    sampleIndex = i;
                }
                sameList = false;
                for( j = sampleIndex; j < exchanging.size(); j++ ) {
                    oneSubscription = ( Subscription ) exchanging.get(j);
                    if( subscription.sameAs( oneSubscription ) ) {
                        sameList = true;
                        break;
                    } else {
                        // Leaving the run ends the search early, because items beyond it belong to
                        // other sort positions.
                        if( Subscription.priorityOf( subscription ) != Subscription.priorityOf( oneSubscription ) ||
                                Subscription.lockedOf( subscription ) != Subscription.lockedOf( oneSubscription ) )
                            break;
                    }
                }
                if( !sameList )
                    return false;
            }
        }
        return true;
    }

    //<editor-fold desc="GETTERS">

    String getXml() {
        return this.xml != null ? this.xml : "";
    }

    /**
     * Returns the internal list itself; parse assigns a new list instead of changing this one, so
     * a reference held across a parse keeps the old contents.
     */
    public ArrayList getSubscriptions() {
        return this.subscriptions;
    }

    //</editor-fold>
    //<editor-fold desc="PUBLIC_OPERATIONS">

    /**
     * @param appleXml   The XML with subscription data.
     * @param fullAccess True if subscription doesn't need to be restricted.
     * @return True if the subscription list changed.
     */
    boolean parse( String appleXml, boolean fullAccess ) {
        XmlPullParser xmlParser;
        AttributeReader parser = null;
        Exception err;
        Subscription subscription;
        long currentTime;
        ArrayList subscriptions;
        boolean changes = false;

        // A null string keeps the current list and reports no change; an empty string yields an
        // empty list.
        if( appleXml != null ) {

            subscriptions = new ArrayList();
            this.xml = appleXml;

            if( this.xml.length() > 0 ) {
                xmlParser = Xml.newPullParser();
                // Milliseconds, the same unit as from and to.
                currentTime = new Date().getTime();

                try {
                    xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                    parser = new AttributeReader(xmlParser);
                    xmlParser.setInput( new StringReader( this.xml ) );
                    // Each child element of the root tag is one subscription
                    if( xmlParser.nextTag() == XmlPullParser.START_TAG ) {
                        while( xmlParser.next() != XmlPullParser.END_TAG ) {
                            if( xmlParser.getEventType() != XmlPullParser.START_TAG )
                                continue;
                            // The constructor throws NumberFormatException on a non-numeric id in
                            // programa, area or guia. That exception is not among those caught
                            // below, so it leaves parse before the stored list is touched.
                            subscription = new Subscription( parser, fullAccess );
                            // Only subscriptions whose end has passed are dropped; ones that start
                            // later are kept.
                            if( !subscription.hasEnded(currentTime))
                                subscriptions.add(subscription);
                            parser.skipElement();
                        }
                    }

                } catch( XmlPullParserException e ) {
                    err = e;
                    Log.e( "JGUserSubscription", "error parsing document: " + err.getMessage() );
                } catch( IOException e ) {
                    err = e;
                    Log.e( "JGUserSubscription", "error parsing document:" + err.getMessage() );
                }
                // Sorts by ascending priority, with locked entries first within a priority:
                // priorities 2, 1, 1 with locked false, false, true sort to the locked 1, then the
                // other 1, then 2.
                Collections.sort( subscriptions, new Comparator() {
                    /**
                     * @param o1 First Subscription to compare.
                     * @param o2 Second Subscription to compare.
                     * @return The difference of both priority values when they differ; otherwise
                     *          a negative value if only o1 is locked, a positive one if only o2 is
                     *          locked, and 0 if both have the same locked state.
                     */
                    public int compareSubscriptions( Subscription o1, Subscription o2 ) {
                        int result;

                        if( Subscription.priorityOf( o1 ) != Subscription.priorityOf( o2 ) )
                            result = Subscription.priorityOf( o1 ) - Subscription.priorityOf( o2 );
                        else if ( Subscription.lockedOf( o1 ) == Subscription.lockedOf( o2 ) )
                            result = 0;
                        else
                            result = Subscription.lockedOf( o1 ) ? -1: 1;
                        return result;
                    }

                    @Override
                    public int compare( Object o1, Object o2 ) {
                        return this.compareSubscriptions( ( Subscription ) o1, ( Subscription ) o2 );
                    }
                });
            }
            // The stored list is replaced only on a difference, and changes tells the caller
            // whether that happened.
            if( !this.sameAs( subscriptions ) ) {
                changes = true;
                this.subscriptions = subscriptions;
            }
        }
        return changes;
    }

    //</editor-fold>
    //<editor-fold desc="INTERNAL_CLASSES">

    public static class Subscription {
        private String where;
        private long from;
        private long to;
        private int priority;
        private int action;
        private boolean locked;

        /**
         * With fullAccess the range is fixed from 0 to the constant instead of reading desde and
         * hasta. Otherwise the attributes, in seconds, are rounded to milliseconds, so hasta 2.5
         * gives 2500.
         */
        private Subscription( AttributeReader parser, boolean fullAccess ) {
            String program;
            String area;
            String guide;

            this.from = fullAccess ? 0 : Math.round(parser.getDoubleAttribute("desde", 0) * 1000);
            // to 9999
            this.to = fullAccess ? 253375970400000L : Math.round(parser.getDoubleAttribute("hasta", 2.533759704E11) * 1000);
            this.priority = parser.getIntAttribute("prioridad", 0);
            this.locked = parser.getBooleanAttribute("locked", false);
            this.action = parser.getIntAttribute("action", 0);
            program = this.buildCondition( parser.getAttributeOr( "programa", "" ), "id_program" );
            area = this.buildCondition( parser.getAttributeOr( "area", "" ), "id_area" );
            guide = this.buildCondition( parser.getAttributeOr( "guia", "" ), "id_senda" );

            // When any condition exists, the conditions are joined with AND in the order guia,
            // area, programa, and the programa one is wrapped in a subquery. For example, guia 4
            // and programa 7|8 give SELECT DISTINCT id_senda FROM Area_Senda WHERE id_senda IN (4)
            // AND id_area IN (SELECT DISTINCT id_area FROM Program_Area WHERE id_program IN
            // (7,8)).
            if( guide != null || area != null || program != null ) {
                StringBuilder sb;
                sb = new StringBuilder( "SELECT DISTINCT id_senda FROM Area_Senda WHERE " );
                if ( guide != null ) {
                    sb.append(guide);
                    if (area != null || program != null )
                        sb.append(" AND ");
                }
                if( area != null ) {
                    sb.append(area);
                    if( program != null )
                        sb.append(" AND ");
                }
                if( program != null ) {
                    sb.append( "id_area IN (SELECT DISTINCT id_area FROM Program_Area WHERE " );
                    sb.append( program );
                    sb.append( ")" );
                }
                guide = sb.toString();
            } else
                guide = null;
            // A null where means no resource filter, which hasNoFilter reports.
            this.where = guide;
        }

        /**
         * @param array Value to convert to condition.
         * @param column Column name to add to array.
         * @return An IN condition on the listed IDs, null on empty or "*", or a chain of
         * != conditions on the negated IDs without asterisk when some item contains an asterisk.
         */
        private String buildCondition( String array, String column ) {
            String query;
            boolean queryAll;

            if( array.length() > 0 && ( ! array.equals( "*" ) ) ) {
                queryAll = array.contains( "*" );
                if( queryAll ) {
                    boolean first;
                    StringBuilder sb;

                    first = true;
                    sb = new StringBuilder();
                    query = null;
                    // Items without an asterisk are parsed and negated: 3|-5|* on id_area gives
                    // id_area != -3 AND id_area != 5, and the asterisk item adds nothing.
                    for( String state: array.split( "\\|" ) ) {
                        if( ! state.contains( "*" ) ) {
                            int foundId;

                            // A non-numeric item throws NumberFormatException out of the
                            // constructor.
                            foundId = -Integer.parseInt( state );
                            if( first == true )
                                first = false;
                            else
                                sb.append(" AND ");
                            sb.append(column);
                            sb.append(" != ");
                            sb.append(String.valueOf(foundId));
                        }
                    }
                    query = sb.toString();
                } else {
                    StringBuilder ids;

                    ids = new StringBuilder();
                    for( String item: array.split( "\\|" ) ) {
                        if( ids.length() > 0 )
                            ids.append(",");
                        // Each item is trimmed and parsed, so only integers reach the SQL text: "
                        // 7 | 8" gives id_program IN (7,8), and 07 is written as 7.
                        ids.append( String.valueOf( Integer.parseInt( item.trim() ) ) );
                    }
                    query = String.format( "%s IN (%s)", column, ids.toString() );
                }
            } else
                query = null;
            return query;
        }

        static int priorityOf( Subscription it ) {
            return it.priority;
        }

        static boolean lockedOf( Subscription it ) {
            return it.locked;
        }

        //<editor-fold desc="BOOLEANS">

        private boolean matchesWhere( String where ) {
            // Compares null-aware: two null clauses match, while a null and a non-null clause do
            // not.
            return this.where == null ? where == null : where != null && this.where.equals( where );
        }

        /**
         * @return True if the subscription has no resource filter.
         */
        public boolean hasNoFilter() {
            return this.where == null;
        }

        /**
         * priority and locked are left out here; SubscriptionList.sameAs checks them through its
         * runs.
         */
        boolean sameAs( Subscription other ) {
            boolean same;

            same = this.matchesWhere( other.where ) &&
                    this.action == other.action && this.from == other.from &&
                    this.to == other.to;
            return same;
        }

        //</editor-fold>
        //<editor-fold desc="GETTERS">

        public String getWhere() {
            return this.where;
        }

        //</editor-fold>

        boolean hasEnded( long currentTime ) {
            // Strictly past only: an end equal to the current time has not ended.
            return this.to - currentTime < 0;
        }

        public boolean isLocked() {
            return this.locked;
        }


        /**
         * Both bounds are exclusive, and unlike Purchase.checkActive nothing is stored.
         */
        public boolean isActiveAt( long currentTime ) {
            return ( currentTime - this.from > 0 && this.to - currentTime > 0 );
        }
    }

    //</editor-fold>
}
