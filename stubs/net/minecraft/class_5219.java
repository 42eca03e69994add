// Stand-in for Minecraft's SaveProperties (class_5219): only the enabled feature set.
package net.minecraft;

public class class_5219 {
    public class_7699 method_45560() { // getEnabledFeatures
        return class_7701.field_40182;
    }
}
