package model

class PlayerOption(val type: Int, val name: String, val icon: Int) {
    // the chooser's ArrayAdapter shows this
    override fun toString() = name
}
