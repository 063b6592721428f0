package cn.m4399.recharge.model;

/**
 * A structure of short named entity.
 */
public final class ShortNamed {

    /**
     * A number paired with a short display name.
     */
    public int number;
    public String shortName;

    public ShortNamed(int number, String shortName) {
        this.number = number;
        this.shortName = shortName;
    }
}
