/*
 * Mutable record for one priced line whose public fields Batch and Allocator2 read directly; copy
 * builds a new Item with each Decimal duplicated through Amounts.copyOf.
 */
package allocation;

import java.util.UUID;

import decimal.Amounts;
import decimal.Decimal;

public class Item {

    public String name = "";
    /**
     * Starts at zero; Batch.takeUpTo raises it as units are taken.
     */
    public Decimal allocated = Amounts.ZERO;
    public boolean fixed = false;
    public boolean locked = false;
    public boolean pinned = false;
    public boolean active = false;

    public int id;
    public Decimal quantity;
    public Decimal price;
    public Decimal minimum;
    public Decimal maximum;
    public Decimal rate;
    public Decimal weight;

    public UUID uuid ;

    public boolean exclusive;

    /**
     * Set once from the constructor's maxamount argument.
     */
    public final Decimal cap;

    public boolean strict;

    public Item(
            String name,
            int id,
            Decimal quantity,
            Decimal price, Decimal minimum,
            Decimal maximum,
            Decimal rate2,
            Decimal weight2,
            UUID uuid,
            boolean exclusive,
            Decimal maxamount,
        boolean strict
    ) {
        this.name = name;
        this.id = id;
        this.quantity = quantity;
        this.price = price;
        this.minimum = minimum;
        this.maximum = maximum;
        this.rate = rate2;
        this.weight = weight2;
        this.uuid = uuid;
        this.exclusive = exclusive;
        this.cap = maxamount;
        this.strict = strict;
    }

    /**
     * Shares uuid and cap and carries fixed, pinned and locked over; allocated and active go back
     * to their defaults of zero and false.
     */
    public Item copy() {
        Item item;
        item = new Item(
                new String(this.name),
                this.id,
                Amounts.copyOf(this.quantity),
                Amounts.copyOf(this.price),
                Amounts.copyOf(this.minimum),
                Amounts.copyOf(this.maximum),
                Amounts.copyOf(this.rate),
                Amounts.copyOf(this.weight),
                this.uuid,
                this.exclusive,
                this.cap,
                this.strict
        );
        item.fixed = this.fixed;
        item.pinned = this.pinned;
        item.locked = this.locked;
        return item;
    }
    public int getId() {
        return this.id;
    }

    public Decimal getQuantity() {
        return this.quantity;
    }

    public Decimal getAllocated() {
        return this.allocated;
    }


}
