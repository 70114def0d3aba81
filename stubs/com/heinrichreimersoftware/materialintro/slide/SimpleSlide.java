// Stand-in for the material-intro library (com.heinrichreimersoftware.materialintro), which no registry serves.
package com.heinrichreimersoftware.materialintro.slide;

/** One intro page: title, description, image, background colours and the permissions it asks for. */
public class SimpleSlide {
    private final int title;
    private final int description;
    private final int image;
    private final int background;
    private final int backgroundDark;
    private final String[] permissions;

    private SimpleSlide(Builder builder) {
        title = builder.title;
        description = builder.description;
        image = builder.image;
        background = builder.background;
        backgroundDark = builder.backgroundDark;
        permissions = builder.permissions;
    }

    /** String resource id, 0 for none. */
    public int getTitle() {
        return title;
    }

    /** String resource id, 0 for none. */
    public int getDescription() {
        return description;
    }

    /** Drawable resource id, 0 for none. */
    public int getImage() {
        return image;
    }

    /** Colour resource id. */
    public int getBackground() {
        return background;
    }

    /** Colour resource id. */
    public int getBackgroundDark() {
        return backgroundDark;
    }

    /** Permissions asked when the user leaves the slide; null for none. */
    public String[] getPermissions() {
        return permissions;
    }

    public static class Builder {
        private int title;
        private int description;
        private int image;
        private int background;
        private int backgroundDark;
        private String[] permissions;

        public Builder title(int titleRes) {
            title = titleRes;
            return this;
        }

        public Builder description(int descriptionRes) {
            description = descriptionRes;
            return this;
        }

        public Builder image(int imageRes) {
            image = imageRes;
            return this;
        }

        public Builder background(int colorRes) {
            background = colorRes;
            return this;
        }

        public Builder backgroundDark(int colorRes) {
            backgroundDark = colorRes;
            return this;
        }

        public Builder permissions(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public SimpleSlide build() {
            // Builds even when no background colour was set; the library's build() throws
            // IllegalArgumentException in that case.
            return new SimpleSlide(this);
        }
    }
}
