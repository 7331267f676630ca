// Stand-in for Mixin (org.spongepowered.asm.mixin.Mixin): the library is not served here; nothing is woven, the annotation is only kept.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface Mixin {
    /** The classes the mixin targets. */
    Class<?>[] value() default {};
    int priority() default 1000;
}
