/*
 * Stand-in for the image picker library's settings; only the selection limit changes what the
 * stand-in picker does, so the colours are taken and dropped.
 */
package nl.changer.polypicker;

public class Config {
    final int selectionLimit;

    private Config(Builder builder) {
        selectionLimit = builder.selectionLimit;
    }

    public static class Builder {
        private int selectionLimit = Integer.MAX_VALUE;

        public Builder setTabBackgroundColor(int color) {
            return this;
        }

        public Builder setTabSelectionIndicatorColor(int color) {
            return this;
        }

        public Builder setCameraButtonColor(int color) {
            return this;
        }

        public Builder setSelectionLimit(int limit) {
            selectionLimit = limit;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
