package com.taltanex.world;

import net.minecraft.util.StringRepresentable;

/** A stage destination, serialized by its lower-case name. */
public enum StageTarget implements StringRepresentable {
    /**
     * The lower-case names are the serialized form, so renaming one breaks data that stored it.
     */
    NEXT("next"),
    HOME("home"),
    FIRST_MORNING("first_morning"),
    BACK("back");
    private final String name;
    StageTarget(String name) { this.name = name; }
    @Override public String m_7912_() { return name; }
}
