package app.parcel

import session.ListBundle
import session.NamedValue
import session.SessionBundle
import session.SessionResult
import session.SessionToken
import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import androidx.versionedparcelable.ParcelImpl
import com.google.android.material.datepicker.b_2
import com.google.android.material.datepicker.d_2
import com.google.android.material.datepicker.o_2
import result.ActivityResultData
import result.IntentSenderRequest
import selection.GroupState
import selection.GroupStateWide
import selection.SelectionState
import holder.ValueHolder
import flags.ParcelFlag

/**
 * Builds the type selected by createdType. Each branch must read fields in exactly the order the
 * matching writer wrote them, because a Parcel has no field names and a misaligned read shifts
 * every later value.
 */
class ParcelableCreator(val createdType: Int) : Parcelable.Creator<Any> {
    override fun createFromParcel(parcel: Parcel): Any = when (createdType) {
        0 -> {
            // The constructor consumes its own fields first, so the state int has to be the next
            // value after them.
            val wifiAutoConnectState = WifiAutoConnectState(parcel)
            wifiAutoConnectState.state = parcel.readInt()
            wifiAutoConnectState
        }
        1 -> SessionToken(parcel)
        2 -> SessionResult(parcel)
        3 -> {
            val namedValue = NamedValue()
            namedValue.name = parcel.readString()
            namedValue.value = parcel.readInt()
            namedValue
        }
        4 -> {
            // The label and lists are reset to known values before any read, so they are never
            // left unset during construction.
            val sessionBundle = SessionBundle()
            sessionBundle.label = null
            sessionBundle.ids = ArrayList()
            sessionBundle.results = ArrayList()
            sessionBundle.names = parcel.createStringArrayList()
            sessionBundle.tags = parcel.createStringArrayList()
            val tokenArray = parcel.createTypedArray(SessionToken.CREATOR)
            sessionBundle.tokens = tokenArray
            sessionBundle.flags = parcel.readInt()
            sessionBundle.label = parcel.readString()
            val idsList = parcel.createStringArrayList()
            sessionBundle.ids = idsList
            val resultsList = parcel.createTypedArrayList(SessionResult.CREATOR)
            sessionBundle.results = resultsList
            val valuesList = parcel.createTypedArrayList(NamedValue.CREATOR)
            sessionBundle.values = valuesList
            sessionBundle
        }
        5 -> ListBundle(parcel)
        6 -> {
            // The read order is start, end, current, then day selection. The constructor takes
            // them in a different order, so the reads cannot simply be reordered to match it.
            val startMonth = parcel.readParcelable<o_2>(o_2::class.java.classLoader)
            val endMonth = parcel.readParcelable<o_2>(o_2::class.java.classLoader)
            val currentMonth = parcel.readParcelable<o_2>(o_2::class.java.classLoader)
            val daySelection = parcel.readParcelable<d_2>(d_2::class.java.classLoader)
            val theme = parcel.readInt()
            b_2(startMonth, endMonth, daySelection, currentMonth, theme)
        }
        7 -> {
            val selectedDate = parcel.readLong()
            d_2(selectedDate)
        }
        8 -> {
            val year = parcel.readInt()
            val month = parcel.readInt()
            o_2.a(year, month)
        }
        // ActivityResultData
        9 -> {
            val resultCode = parcel.readInt()
            // A 0 flag means no Intent was written, and nothing more is read for it.
            val hasData = parcel.readInt()
            val data = if (hasData != 0) Intent.CREATOR.createFromParcel(parcel) else null
            ActivityResultData(data, resultCode)
        }
        // IntentSenderRequest
        10 -> {
            // Throws if no IntentSender was written, so a null cannot enter the request.
            val intentSender = parcel.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!
            val fillInIntent = parcel.readParcelable<Intent>(Intent::class.java.classLoader)
            val flagsMask = parcel.readInt()
            val flagsValues = parcel.readInt()
            IntentSenderRequest(intentSender, fillInIntent, flagsMask, flagsValues)
        }
        // SelectionState
        11 -> {
            val selectionState = SelectionState()
            selectionState.start = parcel.readInt()
            selectionState.end = parcel.readInt()
            selectionState.isSelected = parcel.readInt() == 1
            selectionState
        }
        // GroupState
        12 -> {
            val groupState = GroupState()
            groupState.start = parcel.readInt()
            groupState.end = parcel.readInt()
            groupState.enabled = parcel.readInt() == 1
            val totalSize = parcel.readInt()
            // A count of 0 or less reads no array and leaves values unassigned.
            if (totalSize > 0) {
                val values = IntArray(totalSize)
                groupState.values = values
                parcel.readIntArray(values)
            }
            groupState
        }
        // GroupStateWide
        13 -> {
            val wide = GroupStateWide()
            wide.start = parcel.readInt()
            wide.end = parcel.readInt()
            val size1 = parcel.readInt()
            // The counts are stored even when they are 0 or negative, while the arrays are only
            // created and read for positive counts.
            wide.valueCount = size1
            if (size1 > 0) {
                val values = IntArray(size1)
                wide.values = values
                parcel.readIntArray(values)
            }
            val size2 = parcel.readInt()
            wide.otherCount = size2
            if (size2 > 0) {
                val otherValues = IntArray(size2)
                wide.otherValues = otherValues
                parcel.readIntArray(otherValues)
            }
            wide.flagA = parcel.readInt() == 1
            wide.flagB = parcel.readInt() == 1
            wide.flagC = parcel.readInt() == 1
            wide.children = parcel.readArrayList(GroupState::class.java.classLoader)
            wide
        }
        // ValueHolder
        14 -> {
            val holder = ValueHolder(parcel)
            // Throws ClassCastException if the stored value is not an Int. A written null stays
            // null.
            holder.value = parcel.readValue(ValueHolder::class.java.classLoader) as Int?
            holder
        }
        // ParcelFlag
        15 -> {
            val flag = ParcelFlag(parcel)
            // Any nonzero byte reads as true.
            flag.enabled = parcel.readByte().toInt() != 0
            flag
        }
        else -> ParcelImpl(parcel)
    }

    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<Any?> = when (createdType) {
        0 -> arrayOfNulls<WifiAutoConnectState>(size)
        1 -> arrayOfNulls<SessionToken>(size)
        2 -> arrayOfNulls<SessionResult>(size)
        3 -> arrayOfNulls<NamedValue>(size)
        4 -> arrayOfNulls<SessionBundle>(size)
        5 -> arrayOfNulls<ListBundle>(size)
        6 -> arrayOfNulls<b_2>(size)
        7 -> arrayOfNulls<d_2>(size)
        8 -> arrayOfNulls<o_2>(size)
        9 -> arrayOfNulls<ActivityResultData>(size)
        10 -> arrayOfNulls<IntentSenderRequest>(size)
        11 -> arrayOfNulls<SelectionState>(size)
        12 -> arrayOfNulls<GroupState>(size)
        13 -> arrayOfNulls<GroupStateWide>(size)
        14 -> arrayOfNulls<ValueHolder>(size)
        15 -> arrayOfNulls<ParcelFlag>(size)
        else -> arrayOfNulls<ParcelImpl>(size)
    } as Array<Any?>
}
