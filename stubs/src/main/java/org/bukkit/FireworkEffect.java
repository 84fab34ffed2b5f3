// Stand-in der Bukkit-API für BelreVel (stubs/): nur die vom Plugin genutzten Teile.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FireworkEffect {
    public enum Type {
        BALL, BALL_LARGE
    }

    private final String text;

    private FireworkEffect(String text) {
        this.text = text;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return text;
    }

    public static final class Builder {
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fade = new ArrayList<>();
        private Type type = Type.BALL;
        private boolean trail;
        private boolean flicker;

        Builder() {
        }

        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public Builder withColor(Color... colors) {
            this.colors.addAll(Arrays.asList(colors));
            return this;
        }

        public Builder withFade(Color color) {
            fade.add(color);
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public FireworkEffect build() {
            if (colors.isEmpty()) {
                // An empty colour list fails here with IllegalStateException; Bukkit also refuses
                // it, but throws IllegalArgumentException.
                throw new IllegalStateException("Must have at least one color");
            }
            return new FireworkEffect(type + " " + colors + (fade.isEmpty() ? "" : " fade " + fade)
                    + (trail ? " trail" : "") + (flicker ? " flicker" : ""));
        }
    }
}
