package com.grafika.gles;

// Shell until the snapshot issue lands.
public class Texture2dProgram {
    public enum ProgramType {
        TEXTURE_EXT
    }

    public Texture2dProgram(ProgramType programType) {
    }
}
