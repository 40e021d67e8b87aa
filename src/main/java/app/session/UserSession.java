package app.session;

import app.db.Cursor2;
import app.db.JGDatabase;

public class UserSession {
    private User user;

    public UserSession() {
        this.user = null;
    }

    //<editor-fold desc="GETTERS">

    public boolean loadUser( JGDatabase db, long userId ) {
        Cursor2 c;
        String query;
        boolean loaded = false;

        if( this.user == null || this.user.getUserId() != userId ) {
            // Drops the listener of the user being replaced.
            if( ( this.user != null ) && ( this.user.getListener() != null ) )
                this.user.setListener(null);

            if( db.open() ) {
                query = "SELECT *, " +
                        "(SELECT group_concat(id_guia, ';') FROM favorites WHERE id_user = users.idUser) AS favGuides " +
                        "FROM users WHERE idUser = " + String.valueOf( userId );
                c = db.rawQuery(query);
                // When no row matches, the previous user stays in place, but loaded is only
                // true when the current user has the requested id.
                if( c.moveToFirst() ) {
                    this.user = new User( c );
                }
                c.close();
                db.close();
            }
            loaded = this.user != null && this.user.getUserId() == userId;

        }
        return loaded;
    }

    /**
     * @param user Updates current user with new one
     * @return true if user was successfully updated
     */
    public boolean setUser( User user ) {
        boolean updated = false;

        if( this.user == null || this.user.getUserId() != user.getUserId() ) {
            this.user = user;
            updated = true;
        }
        return updated;
    }

    public User getUser() {
        return this.user;
    }

    //</editor-fold>
}
