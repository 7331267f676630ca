// Stand-in for the game's own shaders/program/blit.fsh: only looked up here, never compiled.
