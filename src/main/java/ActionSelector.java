/**
 * Picks one of the loaded action templates for a battler and marks its targets.
 */
public final class ActionSelector {

    /**
     * Shared by every selector. loadTemplates must run before any constructor, which indexes
     * templates[0].
     */
    private static Stage[] templates;
    private int selectedSlot;
    private Stage[] slots;
    private int unitIndex;

    // Slot selection weights per row
    private static final int[][] primaryWeights = {
        {80, 10, 10},
        {50, 30, 20},
        {40, 30, 30}
    };
    // Target weights per row
    private static final int[][] secondaryWeights = {
        {60, 30, 10},
        {40, 40, 20},
        {25, 25, 50}
    };

    /**
     * The file starts with a short count. Each record is an id byte, a name length byte, the name
     * in 2-byte chars, then tier, rank and flags bytes, cost and power shorts, and nine bytes
     * from width to extra. That is 18 + 2*length bytes, so a 5-char name takes 28.
     */
    public static void loadTemplates(byte[] data, int offset) {
        int count = ByteReader.readShort(data, offset); offset += 2;
        templates = new Stage[count];

        for (int i = 0; i < count; ++i) {
            Stage template = new Stage();
            templates[i] = template;
            int id = ByteReader.readByte(data, offset); offset += 1;
            int nameLen = ByteReader.readByte(data, offset); offset += 1;
            template.name = new char[nameLen];
            for (int j = 0; j < nameLen; j++) {
                template.name[j] = ByteReader.readChar(data, offset);
                offset += 2;
            }
            template.id = (byte) id;
            template.tier = (byte) ByteReader.readByte(data, offset); offset += 1;
            template.rank = (byte) ByteReader.readByte(data, offset); offset += 1;
            template.flags = (byte) ByteReader.readByte(data, offset); offset += 1;
            template.cost = (short) ByteReader.readShort(data, offset); offset += 2;
            template.power = (short) ByteReader.readShort(data, offset); offset += 2;
            template.width = (byte) ByteReader.readByte(data, offset); offset += 1;
            template.height = (byte) ByteReader.readByte(data, offset); offset += 1;
            template.depth = (byte) ByteReader.readByte(data, offset); offset += 1;
            template.minX = (byte) ByteReader.readByte(data, offset); offset += 1;
            template.minY = (byte) ByteReader.readByte(data, offset); offset += 1;
            template.maxX = (byte) ByteReader.readByte(data, offset); offset += 1;
            template.maxY = (byte) ByteReader.readByte(data, offset); offset += 1;
            template.targetType = (byte) ByteReader.readByte(data, offset); offset += 1;
            template.extra = (byte) ByteReader.readByte(data, offset); offset += 1;
        }
    }

    /**
     * actionIds needs at least 3 entries. An id with no matching template gets the first
     * template.
     */
    ActionSelector(int unitIndex, byte[] actionIds) {
        slots = new Stage[4];

        // Match the three saved ids against the templates, falling back to the first one
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < templates.length; ++j) {
                // Ids are stored as signed bytes, so both sides are masked to compare 0 to 255.
                if ((templates[j].id & 0xFF) == (actionIds[i] & 0xFF)) {
                    slots[i] = templates[j];
                    break;
                }
            }
            if (slots[i] == null) slots[i] = templates[0];
        }

        // The fourth slot always holds the first template
        slots[3] = templates[0];

        this.unitIndex = unitIndex;
    }

    final void clearSlots() { slots = null; }

    public final Stage getSelected() {
        return slots[selectedSlot];
    }

    /** Picks a slot at random using the weights of the battler's row. */
    public final void chooseSlot() {
        int row = ByteReader.secondSide().getClassWeightRow(unitIndex);
        int roll = ByteReader.randomInt(100);
        int cumulative = 0;

        for (int i = 0; i < primaryWeights[row].length; ++i) {
            cumulative += primaryWeights[row][i];
            if (roll < cumulative) {
                selectedSlot = i;
                break;
            }
        }

        // Fall back to the rank 4 slot if the level is too low or the battler is restricted
        if (ByteReader.secondSide().getLevel(unitIndex) < slots[selectedSlot].getTier()
            || ByteReader.secondSide().isLocked(unitIndex)
            || ByteReader.secondSide().cannotAfford(unitIndex)) {
            // Takes the first slot whose template has rank 4, and slot 0 when none has.
            for (int i = 0; i < 4; ++i) {
                if (slots[i].getRank() == 4) {
                    selectedSlot = i;
                    return;
                }
            }
            selectedSlot = 0;
        }
    }

    /** Marks the targets of the selected action on the command. */
    public final void assignTargets(BattleCommand command) {
        Assets allies = ByteReader.secondSide();
        Assets opponents = ByteReader.firstSide();
        int targetType = slots[selectedSlot].getType();
        int row = ByteReader.secondSide().getClassWeightRow(unitIndex);

        // Types not listed mark no targets.
        switch (targetType) {
            case 0: // Single opponent (weighted random)
            case 7:
            case 8:
                // Only untaken targets count. In row 0 with target 0 taken, the total is 40, split
                // 30 and 10.
                int total = 0;
                for (int i = 0; i < 3; ++i)
                    if (!opponents.isPlayed(i)) total += secondaryWeights[row][i];

                int roll = ByteReader.randomInt(total);
                int cumulative = 0;
                for (int i = 0; i < 3; ++i) {
                    if (!opponents.isPlayed(i)) {
                        cumulative += secondaryWeights[row][i];
                        // Marks exactly one target.
                        if (roll < cumulative) {
                            command.targets[i] = true;
                            break;
                        }
                    }
                }
                break;

            case 3: // Random target index
                int target = ByteReader.randomLivingPlayer();
                command.targets[target] = true;
                break;

            case 4: // All opponents
            case 10:
                for (int i = 0; i < 3; ++i)
                    if (!opponents.isPlayed(i))
                        command.targets[i] = true;
                break;

            case 6: // All party members
                for (int i = 0; i < allies.cardCount(); ++i)
                    if (!allies.isPlayed(i))
                        command.targets[i] = true;
                break;
        }
    }
}
