package app.action;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import app.core.ProjectManager;
import app.data.SendaItem;
import app.params.ParamMap;
import app.params.TextManager;

/**
 * An action written as a string: "showGuide://<guideId>", "showProgram://<programId>",
 * "showCard://<card>?guide=<guideId>&type=<cardType>", "code://<redeemCode>", "tel:<number>" or
 * any other URL. The query of the show actions adds parameters (program, package, guide, poi,
 * xCenter, yCenter, zCenter...), and a "showGuide" action with a "poi" opens the guide on that
 * POI.
 * Types: -1 invalid, 0 web URL (http, https), 1 other URI, 2 phone, 3 program, 5 guide, 6 card,
 * 7 nothing to do (text without a scheme), 8 guide with a POI, 9 redeem code.
 * Guide, card and POI actions need their guide: they are ready once it is installed and pending
 * while it is being downloaded.
 */
public class PendingAction implements Parcelable {
    protected static final int TYPE_INVALID = -1;
    protected static final int TYPE_URL = 0;
    protected static final int TYPE_URI = 1;
    protected static final int TYPE_PHONE = 2;
    protected static final int TYPE_PROGRAM = 3;
    protected static final int TYPE_GUIDE = 5;
    protected static final int TYPE_CARD = 6;
    protected static final int TYPE_NONE = 7;
    protected static final int TYPE_POI = 8;
    protected static final int TYPE_CODE = 9;

    private final String payload;
    private int type;
    private String value;       // url, phone number or code
    private ParamMap params;

    public static final Parcelable.Creator<PendingAction> CREATOR = new Parcelable.Creator<PendingAction>() {
        @Override
        public PendingAction createFromParcel(Parcel source) {
            return new PendingAction(source);
        }

        @Override
        public PendingAction[] newArray(int size) {
            return new PendingAction[size];
        }
    };

    /**
     * The payload is parsed once, here. params starts empty so that parse can fill it from the
     * query.
     */
    public PendingAction(String actionUri) {
        payload = actionUri;
        params = new ParamMap();
        parse();
    }

    /**
     * The parameters travel with the action, because canExecute and the screens fill some of them
     * in after parsing.
     */
    protected PendingAction(Parcel source) {
        payload = source.readString();
        params = new ParamMap();
        parse();
        // Read in the order writeToParcel wrote: payload, then params. A saved array replaces the
        // parsed params as a whole. A null or empty array keeps the params that parse produced.
        String[] saved = source.createStringArray();
        if (saved != null && saved.length > 0) {
            params = ParamMap.fromArray(saved);
        }
    }

    /**
     * The action of a deep link is the text after pathToken, a path segment of the link unless it
     * holds slashes itself: "https://host/<pathToken>/showGuide/12?poi=3" gives
     * "showGuide://12?poi=3". A link without the token is taken as the action itself.
     */
    public static PendingAction fromUri(Uri uri, String pathToken) {
        String action = uri.toString();
        // A bare token is wrapped in slashes so it only matches a whole segment: "go" is looked up
        // as "/go/". A token that holds a slash is used as given.
        String token = TextManager.isEmpty(pathToken) || pathToken.contains("/") ? pathToken : "/" + pathToken + "/";
        int pos = TextManager.isEmpty(token) ? -1 : action.indexOf(token);
        if (pos >= 0) {
            action = action.substring(pos + token.length());
            // Drops any slashes left after the token, so "/go//showGuide/12" still starts with
            // "showGuide".
            while (action.startsWith("/")) {
                action = action.substring(1);
            }
            int slash = action.indexOf('/');
            if (action.indexOf(':') < 0 && slash > 0) {
                action = action.substring(0, slash) + "://" + action.substring(slash + 1);
            }
        }
        return new PendingAction(action);
    }

    /**
     * True for a VIEW intent with data, that is a link that opened the app.
     */
    public static boolean isActionIntent(Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    private void parse() {
        // Without a payload the action stays invalid.
        type = TYPE_INVALID;
        value = null;
        if (TextManager.isEmpty(payload)) {
            return;
        }
        String text = payload.trim();
        int colon = text.indexOf(':');
        // No colon, or a colon in first place (an empty scheme), makes plain text with nothing to
        // do.
        if (colon <= 0) {
            type = TYPE_NONE;
            return;
        }
        // Schemes are compared in lower case, so "showGuide" matches "showguide". The fixed Locale
        // keeps the device language from changing how letters fold.
        String scheme = text.substring(0, colon).toLowerCase(Locale.ENGLISH);
        String rest = text.substring(colon + 1);
        if (scheme.equals("http") || scheme.equals("https")) {
            type = TYPE_URL;
            // The web URL keeps the whole trimmed text, scheme included.
            value = text;
            return;
        }
        while (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        if (scheme.equals("tel")) {
            type = TYPE_PHONE;
            value = Uri.decode(rest);
            return;
        }

        // "<id>?<query>" for the app's own schemes
        int query = rest.indexOf('?');
        // Only the id is decoded. The query stays encoded because it goes through encodedQuery.
        String id = Uri.decode(query >= 0 ? rest.substring(0, query) : rest);
        // One trailing slash is dropped: "12/" gives "12".
        if (id.endsWith("/")) {
            id = id.substring(0, id.length() - 1);
        }
        switch (scheme) {
            case "showguide":
            case "showprogram":
            case "showcard":
            case "code":
                // A query replaces the params. Without one, the params stay as they were (empty
                // when built from a string).
                if (query >= 0) {
                    params = ParamMap.fromUri(new Uri.Builder().encodedQuery(rest.substring(query + 1)).build());
                }
                break;
            // Any other scheme is handed on whole as a URI.
            default:
                type = TYPE_URI;
                value = text;
                return;
        }
        // An empty id leaves the action invalid, even with query params.
        if (TextManager.isEmpty(id)) {
            return;
        }
        switch (scheme) {
            case "showguide":
                // A guide or program id that is not a number leaves the action invalid.
                if (isNumber(id)) {
                    // The id of the action overrides a "guide" given in the query.
                    params.put("guide", id);
                    type = TextManager.isEmpty(params.getString("poi")) ? TYPE_GUIDE : TYPE_POI;
                }
                break;
            case "showprogram":
                if (isNumber(id)) {
                    params.put("program", id);
                    type = TYPE_PROGRAM;
                }
                break;
            case "showcard":
                // Card ids are names, so they are not checked for a number.
                params.put("card", id);
                type = TYPE_CARD;
                break;
            // Only "code" reaches here: the id is the redeem code.
            default:
                value = id;
                type = TYPE_CODE;
                break;
        }
    }

    /**
     * parseInt accepts a leading sign, so "-3" counts. Values beyond the int range do not.
     */
    private static boolean isNumber(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean needsGuide() {
        return type == TYPE_GUIDE || type == TYPE_CARD || type == TYPE_POI;
    }

    /**
     * The action's own guide wins. 0 means it names none, and then the source's guide is used.
     */
    private int guideIdFor(ProgressSource source) {
        int guideId = params.getIntOr("guide", 0);
        return (guideId == 0 && source != null) ? source.getGuideId() : guideId;
    }

    /**
     * SendaItem.getInstallState: 0 unknown, 1 not installed, 2 installed. A guide that is not in
     * the cache yet is loaded once to tell.
     */
    private static int installState(int guideId) {
        // Ids of 0 or below report unknown without a lookup.
        if (guideId <= 0) {
            return 0;
        }
        int state = SendaItem.getInstallState(guideId);
        // Only an unknown state triggers a load. The guide is released right after the state is
        // read again. A failed load keeps 0.
        if (state == 0 && ProjectManager.isInitialized()) {
            SendaItem guide = ProjectManager.getInstance().getDataStore().loadGuide(guideId);
            if (guide != null) {
                state = SendaItem.getInstallState(guideId);
                guide.releaseBase();
            }
        }
        return state;
    }

    /**
     * The guide's state (SendaItem.getState), or -1 for an unknown guide.
     */
    private static int guideState(int guideId) {
        int state = -1;
        if (guideId > 0 && ProjectManager.isInitialized()) {
            SendaItem guide = ProjectManager.getInstance().getDataStore().loadGuide(guideId);
            if (guide != null) {
                state = guide.getState();
                guide.releaseBase();
            }
        }
        return state;
    }

    /**
     * An existing non-zero value is kept, and a zero id is never written.
     */
    private void putIfMissing(String key, int id) {
        if (params.getIntOr(key, 0) == 0 && id != 0) {
            params.put(key, String.valueOf(id));
        }
    }

    public int getType() {
        return type;
    }

    public String getPayload() {
        return payload;
    }

    public ParamMap getParams() {
        return params;
    }

    public String getUrl() {
        return (type == TYPE_URL || type == TYPE_URI) ? value : null;
    }

    public String getPhone() {
        return type == TYPE_PHONE ? value : null;
    }

    public String getCode() {
        return type == TYPE_CODE ? value : null;
    }

    /**
     * True when the action can be run now: its guide, if it needs one (its own or, without one,
     * the source's), is installed. Invalid actions are never ready.
     */
    public boolean isReady(ProgressSource source) {
        if (type == TYPE_INVALID) {
            return false;
        }
        // A guide whose state is unknown (0) or not installed (1) makes the action not ready.
        return !needsGuide() || installState(guideIdFor(source)) == 2;
    }

    /**
     * True when the action waits for its guide to download: the guide is queued (6), downloading
     * (7) or installing (9).
     */
    public boolean isPending() {
        if (!needsGuide()) {
            return false;
        }
        // Only the guide named in params counts here, not the source's. canExecute with inherit
        // may have put it there.
        int state = guideState(guideIdFor(null));
        return state == 6 || state == 7 || state == 9;
    }

    /**
     * With inherit, an action that names no guide takes the program, package and guide of the
     * screen it is started from (a card link inside a guide). Only actions that open something
     * can be executed: invalid ones, "nothing to do" and redeem codes cannot.
     */
    public boolean canExecute(ProgressSource source, boolean inherit) {
        // Inheriting writes into params for good. Those values then travel in the parcel.
        if (inherit && source != null && params.getIntOr("guide", 0) == 0) {
            putIfMissing("program", source.getItemId());
            putIfMissing("package", source.getPackageId());
            putIfMissing("guide", source.getGuideId());
        }
        // This check comes after inheriting, so even rejected actions get the source's ids.
        if (type == TYPE_NONE || type == TYPE_CODE) {
            return false;
        }
        return isReady(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(payload);
        // params are written as well because values filled in after parsing would be lost by
        // parsing the payload again.
        dest.writeStringArray(params.toArray());
    }
}
