// Stand-in for Mixin (org.spongepowered.asm.mixin.injection.Inject): the library is not served here; nothing is woven, the annotation is only kept.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME) // kept at run time: the launcher runs RETURN injections on createTitle itself
public @interface Inject {
    String[] method() default {};
    At[] at();
    boolean cancellable() default false;
}
