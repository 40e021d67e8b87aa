/*
 * Holds one user's identity, credentials, favorite guide ids, and purchase and subscription lists,
 * built from a database row and later refreshed from a server response. The constructor parses the
 * stored XML of both lists and the favorites separated by ;. applyRemote overwrites the id,
 * password and install code, then reparses both lists and sets each active flag from whether its
 * list changed. save writes the user back, inserting or updating by idUser.
 */
package app.session;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Date;

import app.config.PlistSettings;
import app.db.Cursor2;
import app.db.JGDatabase;
import app.welsatra.ServerResponse;

/**
 * All available data to identify an user.
 *
 */
public class User {
    private long userId;
    private String login;
    private String password;
    private String guestPassword;
    private SessionListener listener;
    private ArrayList favGuides;

    private PurchaseList purchases;
    private SubscriptionList subscriptions;
    private boolean subscriptionsActive;
    private boolean purchasesActive;
    private String installCode;
    private Date lastLogin;
    private boolean synced;

    /**
     * @param c Cursor positioned on the user row.
     */
    User(Cursor2 c) {
        this.synced = false;
        this.installCode = null;
        this.login = c.getString( "login" );
        this.lastLogin = c.getDate( "lastLogin" );
        this.password = c.getString( "pass" );
        this.userId = c.getLong( "idUser" );
        this.purchases = new PurchaseList( c.getStringOr( "purchases", "" ) );
        this.subscriptions = new SubscriptionList( c.getStringOr( "suscription", "" ), false );
        // Both lists start active; only applyRemote and deactivate change these flags.
        this.purchasesActive = true;
        this.subscriptionsActive = true;
        // The guest password comes from settings only when the login equals the configured guest
        // login; any other user gets an empty string.
        if( this.login.equals( PlistSettings.getInstance().getString( "invitadoLogin", "invitado" ) ) )
            this.guestPassword = PlistSettings.getInstance().getString( "invitadoPass", "anonimo" );
        else
            this.guestPassword = "";
        this.parseFavGuides( c.getString( "favGuides" ) );
    }

    /**
     * Parses integer ids separated by ;, so "3;12" gives 3 and 12, matching the group_concat in
     * UserSession.loadUser. An empty string gives an empty list, and a non-integer piece throws
     * NumberFormatException.
     */
    private void parseFavGuides( String favGuides ) {
        String[] guideList;

        if( favGuides.length() > 0 ) {

            guideList = favGuides.split( ";" );
            this.favGuides = new ArrayList( guideList.length );

            for (String favGuideString : guideList) {
                int guideId;

                guideId = Integer.parseInt(favGuideString);
                this.favGuides.add(guideId);
            }

        } else
            this.favGuides = new ArrayList();
    }

    private void setActiveFlags( boolean purchasesActive, boolean subscriptionsActive ) {
        this.purchasesActive = purchasesActive;
        this.subscriptionsActive = subscriptionsActive;
    }

    private void loadLists( String purchases, String subscriptions ) {
        // Both parse calls run left to right before the flags are set, so each flag is true only
        // when its list changed; a null string leaves that list as it is and gives false.
        setActiveFlags( this.purchases.parse( purchases ), this.subscriptions.parse( subscriptions, false ) );
    }

    //<editor-fold desc="GETTERS">

    /**
     * @return Stored password.
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * Copies the boxed ids into a new primitive array, so changes to the result do not reach the
     * list.
     */
    public int[] getFavGuides() {
        int size = this.favGuides.size();
        int[] array = new int[ size ];
        int i;

        if( size > 0 ) {
            for( i = 0; i < size; i++ )
                array[i] = ( ( Integer ) this.favGuides.get(i) );
        }
        return array;
    }

    /**
     * @return User id.
     */
    public long getUserId() {
        return this.userId;
    }

    /**
     * @return Install code received from the server.
     */
    public String getInstallCode() {
        return this.installCode;
    }

    public SessionListener getListener() {
        return this.listener;
    }

    public String getLogin() {
        return this.login;
    }

    /**
     * @return Guest password.
     */
    public String getGuestPassword() {
        return this.guestPassword;
    }

    public PurchaseList getPurchases() {
        return this.purchases;
    }

    public SubscriptionList getSubscriptions() {
        return this.subscriptions;
    }

    //</editor-fold>
    //<editor-fold desc="BOOLEANS">

    public boolean isPurchasesActive() {
        return this.purchasesActive;
    }

    public boolean isSubscriptionsActive() {
        return this.subscriptionsActive;
    }

    public void deactivate() {
        this.subscriptionsActive = false;
        this.purchasesActive = false;
    }

    public boolean isSynced() {
        return this.synced;
    }

    //</editor-fold>
    //<editor-fold desc="OPERATIONS">

    public boolean addFavGuide( int guideId ) {
        boolean added;

        // The int is boxed, so indexOf compares by value and a duplicate id is refused.
        if( this.favGuides.indexOf( guideId ) == -1 ) {
            this.favGuides.add(guideId);
            added = true;
        } else
            added = false;
        return added;
    }

    /**
     * @param guideId Guide ID to delete from list.
     * @return True if guide exists previously in list.
     */
    public boolean removeFavGuide( int guideId ) {
        int index;
        boolean removed;

        // The index is found first because remove with an int argument removes by position;
        // passing guideId to it directly would remove whatever sits at that position.
        index = this.favGuides.indexOf( guideId );
        if( index != -1 ) {
            this.favGuides.remove(index);
            removed = true;
        } else
            removed = false;
        return removed;
    }

    //</editor-fold>
    //<editor-fold desc="PUBLIC_OPERATIONS">

    /**
     * Saves user into the database.
     *
     * @param db Database object to operate.
     */

    public void save( JGDatabase db ) {
        String query;
        ContentValues data;
        Cursor2 c;
        boolean insertMode;
        long userId;

        // Nothing is written when db is null or fails to open.
        if( db != null && ( db.open() ) ) {

            userId = this.userId;
            query = "SELECT * FROM users WHERE idUser = " + String.valueOf( userId );
            c = db.rawQuery(query);
            // An existing row with this id is updated; otherwise a new row is inserted with idUser
            // set, because the update targets the row by id alone.
            insertMode = c.hasRows() == false;
            c.close();

            data = new ContentValues();

            data.put( "login", this.login );
            data.put( "pass", this.password );
            data.put( "suscription", this.subscriptions.getXml() );
            data.put( "purchases", this.purchases.getXml() );
            // Stored as seconds in a double, so 1500 ms becomes 1.5.
            data.put( "lastLogin", this.lastLogin.getTime() * 0.001 );

            if( insertMode ) {
                data.put( "idUser", userId );
                db.insertRow("users", data);
            } else
                db.updateRows( "users", data, "idUser = " + String.valueOf( userId ) );
            db.close();
        }
    }

    public void setListener( SessionListener listener ) {
        this.listener = listener;
    }

    /**
     * Updates a user by copying most important fields
     *
     * @param response The server response with updated settings.
     */
    public void applyRemote( ServerResponse response ) {
        // Each field passes its current value as the getter's fallback, while absent lists arrive
        // as null, which loadLists turns into a false active flag; synced and lastLogin are set
        // unconditionally.
        this.userId = response.getLong( "idUser", this.userId );
        this.synced = true;
        this.password = response.getString( "cod", this.password );
        this.installCode = response.getString( "install_code", this.installCode );
        this.lastLogin = new Date();
        this.loadLists( response.getString( "purchases", null ), response.getString( "suscripciones", null ) );
    }

    //</editor-fold>
}
