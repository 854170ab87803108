package console

class ItemIndexFunction(
    private val items: List<TerminalSession.Line>
) : (Int) -> Any? {
    // Content type for the item at the given index; every line shares the default type
    override fun invoke(index: Int): Any? {
        // The lookup keeps an index outside the list failing with an exception.
        items[index]
        return null
    }
}
