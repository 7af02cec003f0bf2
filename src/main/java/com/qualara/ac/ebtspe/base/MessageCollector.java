package com.qualara.ac.ebtspe.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.ebtspe.i18n.Messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The warnings a reducer raises, carried back to the controller with its result and reported
 * there once.
 */
public class MessageCollector implements ACSerializable {
    private final Set<Messages> warnings = new LinkedHashSet<Messages>();

    /** Too few records to work a result out of. */
    public void addMessageNoEnoughRecord() {
        warnings.add(Messages.NO_ENOUGH_RECORD);
    }

    public void merge(MessageCollector other) {
        if (other != null) {
            warnings.addAll(other.warnings);
        }
    }

    /** Sends the warnings to the message service (none when it is null). */
    public void report(ACMessageService messageService) {
        for (Messages warning : warnings) {
            Utility.sendWarningMessage(messageService, warning);
        }
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        warnings.clear();
        int n = dataInput.readInt();
        for (int i = 0; i < n; i++) {
            warnings.add(Messages.valueOf(dataInput.readUTF()));
        }
        return this;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(warnings.size());
        for (Messages warning : warnings) {
            dataOutput.writeUTF(warning.name());
        }
    }
}
