// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.ForgeVoicechatPlugin): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a VoicechatPlugin class for the voice chat mod to find and load. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ForgeVoicechatPlugin {}
