// Stand-in for Minecraft's ActionResult (class_1269): result of an interaction callback.
package net.minecraft;

public enum class_1269 {
    field_5812, // SUCCESS
    field_21466, // CONSUME
    field_5811, // PASS
    field_5814; // FAIL

    public boolean isAccepted() {
        return this == field_5812 || this == field_21466;
    }

    public String label() {
        switch (this) {
            case field_5812: return "SUCCESS";
            case field_21466: return "CONSUME";
            case field_5811: return "PASS";
            default: return "FAIL";
        }
    }
}
