package app.keys;

import com.google.crypto.tink.shaded.protobuf.U_2;
import com.google.crypto.tink.shaded.protobuf.x_2;
import com.google.crypto.tink.shaded.protobuf.z_2;

public final class SecretKeyMessage extends x_2 implements U_2 {
    @Override
    public final z_2 a() {
        return a;
    }

    @Override
    public final Object clone() {
        return e_3();
    }

    public SecretKeyMessage(z_2 message) {
        super(message);
    }
}
