/*
 * An item with a name and a price, both fixed at construction; Shop.sell matches the name and
 * charges the price.
 */
package demo;

/**
 * Something the shop sells.
 */
public class Item {
    private final String name;
    private final int price;

    public Item(String name, int price) {
        this.name = name;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }
}
