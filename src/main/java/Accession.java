// One best-score or best-time record, kept in the record store "accession".
final class Accession {
    /**
     * After a records reset the defaults come back, e.g. "Ann" with value 0 at index 8.
     */
    String name;
    int value;
    int difficulty;
}
