// Stand-in for Mixin (org.spongepowered.asm.mixin.injection.At): the library is not served here; nothing is woven, the annotation is only kept.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Where in the target method an injection goes, e.g. "HEAD" or "RETURN". */
@Retention(RetentionPolicy.RUNTIME) // kept at run time: the launcher runs RETURN injections on createTitle itself
public @interface At {
    String value();
    String target() default "";
}
