package app.text;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class TextDirectionCheck {
    public final Object resolver;
    public final boolean rtl;

    public TextDirectionCheck(DirectionResolver resolver, boolean rtl) {
        this.resolver = resolver;
        this.rtl = rtl;
    }

    public boolean getRtl() {
        return this.rtl;
    }

    public boolean firstStrongIsRtl(CharSequence text, int length) {
        if (text == null || length < 0 || text.length() - length < 0) {
            throw new IllegalArgumentException();
        }
        if (((DirectionResolver) this.resolver) == null) {
            return getRtl();
        }
        // 0 = right-to-left, 1 = left-to-right, 2 = not yet known
        int dir = 2;
        for (int i = 0; i < length && dir == 2; i++) {
            byte dir2 = Character.getDirectionality(text.charAt(i));
            TextDirectionCheck instance = ServerAdapter.directionCheck;
            if (dir2 != 0) {
                if (dir2 == 1 || dir2 == 2) {
                    dir = 0;
                    continue;
                }
                switch (dir2) {
                    case 14:
                    case 15:
                        break;
                    case 16:
                    case 17:
                        dir = 0;
                        continue;
                    default:
                        dir = 2;
                        continue;
                }
            }
            dir = 1;
        }
        if (dir != 0) {
            return dir != 1 ? getRtl() : false;
        }
        return true;
    }

    public TextDirectionCheck(BottomSheetBehavior bottomSheetBehavior, boolean rtl) {
        this.resolver = bottomSheetBehavior;
        this.rtl = rtl;
    }

    public TextDirectionCheck(boolean neverExpandExcessiveResults, String sortType) {
        this.rtl = neverExpandExcessiveResults;
        this.resolver = sortType;
    }
}
