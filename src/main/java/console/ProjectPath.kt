package console

typealias ProjectPath = java.nio.file.Path
