package app.data;

import app.params.AttributeReader;

public class Waypoint {
    private String code;
    private float distance;
    private Poi target;

    public Waypoint(AttributeReader r) {
        // Codes are lowercased so lookups by code must use lowercase keys.
        code = r.getAttributeOr("p", "").toLowerCase();
        distance = r.getFloatAttribute("d", 0.0F);
    }

    public String getCode() {
        return code;
    }

    public Poi getTarget() {
        return target;
    }

    public void setTarget(Poi target) {
        this.target = target;
        if (target != null) {
            // Once bound, the code becomes the target's name, the key bindItems found it under.
            code = target.getName();
        }
    }
}
