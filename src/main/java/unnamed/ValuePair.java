package unnamed;

import android.util.Pair;

// callApi's answer: the status code first, the JSON body (or null) second.
public final class ValuePair extends Pair<Object, Object> {
    public ValuePair(Object first, Object second) {
        super(first, second);
    }
}
