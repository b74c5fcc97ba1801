/*
 * Stand-in for the image picker library's settings; only the selection limit changes what the
 * stand-in picker does, the colours are kept as given.
 */
package nl.changer.polypicker;

public class Config {
    final int tabBackgroundColor;
    final int tabSelectionIndicatorColor;
    final int cameraButtonColor;
    final int selectionLimit;

    private Config(Builder builder) {
        tabBackgroundColor = builder.tabBackgroundColor;
        tabSelectionIndicatorColor = builder.tabSelectionIndicatorColor;
        cameraButtonColor = builder.cameraButtonColor;
        selectionLimit = builder.selectionLimit;
    }

    public static class Builder {
        private int tabBackgroundColor;
        private int tabSelectionIndicatorColor;
        private int cameraButtonColor;
        private int selectionLimit = Integer.MAX_VALUE;

        public Builder setTabBackgroundColor(int color) {
            tabBackgroundColor = color;
            return this;
        }

        public Builder setTabSelectionIndicatorColor(int color) {
            tabSelectionIndicatorColor = color;
            return this;
        }

        public Builder setCameraButtonColor(int color) {
            cameraButtonColor = color;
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
