// Stand-in for the game's own shaders/program/color_convolve.fsh: only looked up here, never compiled.
