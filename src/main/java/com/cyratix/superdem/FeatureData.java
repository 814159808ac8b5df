package com.cyratix.superdem;

/**
 * Legend entry of the geological map at the tapped point: id, title, colour, group, description
 * (or symbol), formation age and lithology. valid is false until a feature has been read; shown
 * is set together with it.
 */
final class FeatureData {
    boolean valid;
    boolean shown;
    int id;
    String title;
    int red;
    int green;
    int blue;
    String group;
    String description;
    String formationAge;
    String lithology;

    public FeatureData(boolean valid, boolean shown, int id, String title, int red, int green, int blue, String group,
                       String description, String formationAge, String lithology) {
        this.valid = valid;
        this.shown = shown;
        this.id = id;
        this.title = title;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.group = group;
        this.description = description;
        this.formationAge = formationAge;
        this.lithology = lithology;
    }
}
