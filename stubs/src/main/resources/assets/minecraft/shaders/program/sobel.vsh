// Stand-in for the game's own shaders/program/sobel.vsh: only looked up here, never compiled.
