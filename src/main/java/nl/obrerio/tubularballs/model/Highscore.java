package nl.obrerio.tubularballs.model;

/**
 * One entry of the local high-score list. The natural order puts the highest value first.
 */
public class Highscore implements Comparable<Highscore> {

    private String name;
    private long value;

    private Highscore() {
    }

    public Highscore(String name, long value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public long getValue() {
        return value;
    }

    @Override
    public int compareTo(Highscore other) {
        return Long.compare(other.value, value);
    }
}
