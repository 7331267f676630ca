// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.shaders.FogShape): the game is not served here; written from the mod's calls.
package com.mojang.blaze3d.shaders;

public enum FogShape { SPHERE, CYLINDER }
