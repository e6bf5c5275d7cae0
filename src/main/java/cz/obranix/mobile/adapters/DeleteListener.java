/*
 * Callback contract that receives the adapter position of a removed row.
 */
package cz.obranix.mobile.adapters;

public interface DeleteListener {
    void delete(int position);
}
