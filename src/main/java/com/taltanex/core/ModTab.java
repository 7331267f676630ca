/*
 * Declares the mod's single creative tab and, each time the tab's contents are built, fills it
 * from the item register.
 */
package com.taltanex.core;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds the mod's one creative tab, registered under the "taltanex" namespace.
 */
public final class ModTab {
    /**
     * Like the other registers, this must be attached to the mod event bus before MAIN exists.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "taltanex");

    /**
     * The icon supplier and the item lambda read ModItems only when invoked, so item entries are
     * resolved after item registration rather than while this field is initialized.
     */
    public static final RegistryObject<CreativeModeTab> MAIN = TABS.register("main", () ->
            CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.taltanex"))
                    .m_257737_(() -> new ItemStack(ModItems.FIELD_NOTES.get()))
                    .m_257501_((params, out) -> ModItems.ITEMS.getEntries().forEach(i -> out.m_246326_(i.get())))
                    .m_257652_());

    private ModTab() {}
}
