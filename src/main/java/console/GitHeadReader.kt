package console

import java.io.File

/**
 * Resolves a working directory to the current git branch, the abbreviated commit of a
 * detached `HEAD`, or null outside a repo — by reading `.git` on disk instead of
 * spawning `git`.
 */
fun resolveBranch(workingDir: File): String? {
    var dir: File? = workingDir
    while (dir != null) {
        val dotGit = File(dir, ".git")
        val gitDir = when {
            dotGit.isDirectory -> dotGit
            // Worktree / submodule: a `.git` file holding `gitdir: <path>`.
            dotGit.isFile -> {
                // For `gitdir: ../.git/worktrees/x` this yields `../.git/worktrees/x`, resolved
                // against the directory holding the `.git` file.
                val ptr = dotGit.readText().trim().removePrefix("gitdir:").trim()
                File(ptr).let { if (it.isAbsolute) it else File(dir, ptr) }
            }
            else -> null
        }
        if (gitDir != null) {
            // A repo whose HEAD can't be read stops the search instead of looking at parent
            // directories.
            val head = runCatching { File(gitDir, "HEAD").readText().trim() }.getOrNull() ?: return null
            // For `ref: refs/heads/main` this gives `main`; a detached HEAD shows its first 7 hash
            // characters.
            return if (head.startsWith("ref:")) head.substringAfter("refs/heads/") else head.take(7)
        }
        dir = dir.parentFile
    }
    return null
}
