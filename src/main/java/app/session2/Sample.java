/*
 * Holds an index, five Decimals and an optional UUID. It derives one amount from first, third and
 * fourth, and caches it in the public cache field the first time it is requested.
 */
package app.session2;

import java.util.UUID;

import decimal.Amounts;
import decimal.Decimal;

public class Sample {

    public UUID uuid = null;
    public Decimal cache = null;
    public Integer index;
    public Decimal first, second, third, fourth, fifth;

    /**
     * The parameter order is first, second, fourth, fifth, third, with third last, so arguments
     * must not be passed in field order.
     */
    public Sample(Integer index, Decimal first, Decimal second, Decimal fourth,
            Decimal fifth, Decimal third) {

        this.index = index;

        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    public Sample(Integer index, Decimal first, Decimal second, Decimal fourth,
            Decimal fifth, Decimal third, UUID identifier) {

        this.index = index;

        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.uuid = identifier;
    }

    public Decimal getSecond() {
        return second;
    }

    /**
     * A null cache means the value has not been computed. setFirst does not clear the cache, so
     * after a change resolve keeps returning the old value until setCache replaces it or sets it
     * to null.
     */
    public Decimal resolve() {
        if (cache == null) {
            cache = compute();
        }
        return cache;
    }

    /**
     * Each product is rounded to two places before the subtraction. With third = 3, first = 1 and
     * fourth = 1.5, the result is 4.50 minus 3.00, which gives 1.50.
     */
    public Decimal compute() {

        return third.multiply(fourth).roundHalfUp(2).subtract(
                third.subtract(first).multiply(fourth).roundHalfUp(2)
        );

    }

    public Integer getIndex() {
        return index;
    }

    public Decimal getFourth() {
        return fourth;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Decimal getFirst() {
        return first;
    }

    public boolean isOne() {
        return fourth.compareTo2(Amounts.ONE) == 0;
    }

    public void setCache(Decimal cache) {
        this.cache = cache;
    }

    public void setFirst(Decimal first) {
        this.first = first;
    }


}
