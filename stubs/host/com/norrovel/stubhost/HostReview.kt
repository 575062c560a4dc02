package com.norrovel.stubhost

import com.norrovel.android.protocol.ControlMessage
import java.io.File

/**
 * The review part: a session's working directory is its repository, read and changed with the
 * real git. review_probe says whether there is one and which mode suits it; review_snapshot lists
 * the changes of the working tree against HEAD ("working"), of the working tree against the merge
 * base with baseBranch ("branch"), or the tracked files ("files"), with the hunks of the one file
 * asked for by path; review_switch_branch runs git checkout.
 */
fun StandInHost.installReview() {
  on("review_probe") { connection, message ->
    val git = Git(workspaceOf(message.string("sessionId")))
    val available = git.run("rev-parse", "--show-toplevel").ok
    val mode = when {
      !available -> "files"
      git.dirty() -> "working"
      git.changes(git.defaultBase(git.branch()), branch = true).isNotEmpty() -> "branch"
      else -> "files"
    }
    connection.send(
      "t" to "review_probe_result",
      "requestId" to message.string("requestId"),
      "sessionId" to message.string("sessionId"),
      "available" to available,
      "mode" to mode,
    )
  }
  on("review_snapshot") { connection, message ->
    val reply = try {
      mapOf("snapshot" to snapshot(Git(workspaceOf(message.string("sessionId"))), message))
    } catch (error: IllegalStateException) {
      mapOf("error" to error.message)
    }
    connection.send(mapOf("t" to "review_snapshot_result", "requestId" to message.string("requestId")) + reply)
  }
  on("review_switch_branch") { connection, message ->
    val branch = message.string("branch").orEmpty()
    val result = Git(workspaceOf(message.string("sessionId"))).run("checkout", "--quiet", branch, "--")
    connection.send(
      "t" to "review_switch_branch_result",
      "requestId" to message.string("requestId"),
      "ok" to result.ok,
      "error" to if (result.ok) null else result.error,
      "branch" to branch,
    )
  }
}

private fun StandInHost.workspaceOf(sessionId: String?): File {
  val session = sessions[sessionId] ?: error("No session $sessionId")
  return File(session.workspace)
}

private fun snapshot(git: Git, message: ControlMessage): Map<String, Any?> {
  val top = File(git.output("rev-parse", "--show-toplevel").trim())
  val mode = message.string("mode") ?: "working"
  val branch = git.branch()
  val base = if (mode == "branch") message.string("baseBranch") ?: git.defaultBase(branch) else null
  val path = message.string("path")
  val all = if (mode == "files") {
    git.output("ls-files", "-z").split('\u0000').filter { it.isNotEmpty() }
      .map { ChangedFile(it, null, "unchanged", 0, 0, false) }
  } else {
    git.changes(base ?: "HEAD", branch = mode == "branch")
  }
  val limit = if (mode == "files") 20_000 else 80
  val files = all.take(limit).map { file ->
    file.info() + ("hunks" to if (file.path == path) git.hunks(file, base ?: "HEAD", mode) else emptyList())
  }
  val dirty = git.dirty()
  return mapOf(
    "repository" to top.name,
    "repositoryPath" to top.path,
    "branch" to branch,
    "detached" to !git.run("symbolic-ref", "-q", "HEAD").ok,
    "mode" to mode,
    "baseBranch" to base,
    "dirty" to dirty,
    "canSwitchBranch" to !dirty,
    "branches" to git.branches().take(100),
    "files" to files,
    "changedFileCount" to all.size,
    "additions" to all.sumOf { it.additions },
    "deletions" to all.sumOf { it.deletions },
    "truncated" to (all.size > limit),
  )
}

private data class ChangedFile(
  val path: String,
  val oldPath: String?,
  val status: String,
  val additions: Int,
  val deletions: Int,
  val binary: Boolean,
) {
  fun info(): Map<String, Any?> = mapOf(
    "path" to path,
    "oldPath" to oldPath,
    "status" to status,
    "additions" to additions,
    "deletions" to deletions,
    "binary" to binary,
  )
}

private class Git(val directory: File) {
  class Result(val ok: Boolean, val output: String, val error: String)

  fun run(vararg args: String): Result {
    val process = ProcessBuilder(listOf("git", "-c", "core.quotePath=false") + args)
      .directory(directory)
      .start()
    process.outputStream.close()
    val error = StringBuilder()
    val errors = Thread { error.append(process.errorStream.bufferedReader().readText()) }.apply { start() }
    val output = process.inputStream.bufferedReader().readText()
    errors.join()
    return Result(process.waitFor() == 0, output, error.toString().trim())
  }

  /** The command's output; a failure becomes the IllegalStateException a reply reports. */
  fun output(vararg args: String): String {
    val result = run(*args)
    check(result.ok) { result.error.ifEmpty { "git ${args.first()} failed" } }
    return result.output
  }

  fun branch(): String =
    run("symbolic-ref", "--short", "-q", "HEAD").takeIf { it.ok }?.output?.trim()
      ?: output("rev-parse", "--short", "HEAD").trim()

  fun branches(): List<String> =
    output("for-each-ref", "--format=%(refname:short)", "refs/heads/").lines().filter { it.isNotEmpty() }

  fun dirty(): Boolean = output("status", "--porcelain").isNotBlank()

  /** main or master when it is not the current branch, else another branch, else the current one. */
  fun defaultBase(branch: String): String {
    val others = branches().filter { it != branch }
    return others.firstOrNull { it == "main" } ?: others.firstOrNull { it == "master" } ?: others.firstOrNull() ?: branch
  }

  /**
   * The working tree's changes against a commit (HEAD), or against the merge base with a branch,
   * untracked files included.
   */
  fun changes(against: String, branch: Boolean): List<ChangedFile> {
    val range = if (branch) listOf("--merge-base", against) else listOf(against)
    val statuses = fields(output("diff", "-M", "--name-status", "-z", *range.toTypedArray()))
    val counts = fields(output("diff", "-M", "--numstat", "-z", *range.toTypedArray()))
    val files = mutableListOf<ChangedFile>()
    var index = 0
    var countIndex = 0
    while (index < statuses.size) {
      val code = statuses[index]
      val renamed = code.startsWith("R")
      val oldPath = if (renamed) statuses[index + 1] else null
      val path = statuses[index + if (renamed) 2 else 1]
      index += if (renamed) 3 else 2
      // numstat -z: "added\tdeleted\tpath", or "added\tdeleted\t" then old and new path for a rename.
      val numbers = counts[countIndex].split('\t')
      countIndex += if (numbers[2].isEmpty()) 3 else 1
      val status = when (code.first()) {
        'A' -> "added"
        'D' -> "deleted"
        'R' -> "renamed"
        else -> "modified"
      }
      files += ChangedFile(path, oldPath, status, numbers[0].toIntOrNull() ?: 0, numbers[1].toIntOrNull() ?: 0, numbers[0] == "-")
    }
    fields(output("ls-files", "--others", "--exclude-standard", "-z")).forEach { path ->
      val bytes = File(directory, path).readBytes()
      val binary = bytes.contains(0)
      files += ChangedFile(path, null, "untracked", if (binary) 0 else textLines(bytes).size, 0, binary)
    }
    return files.sortedBy { it.path }
  }

  /** One file's hunks: its diff, all its lines as added when untracked, or its text in files mode. */
  fun hunks(file: ChangedFile, against: String, mode: String): List<Map<String, Any?>> {
    if (file.binary) return emptyList()
    if (file.status == "untracked" || mode == "files") {
      val lines = textLines(File(directory, file.path).readBytes())
      if (lines.isEmpty()) return emptyList()
      val added = file.status == "untracked"
      return listOf(
        mapOf(
          "header" to if (added) "@@ -0,0 +1,${lines.size} @@" else "",
          "oldStart" to if (added) 0 else 1,
          "oldLines" to if (added) 0 else lines.size,
          "newStart" to 1,
          "newLines" to lines.size,
          "lines" to lines.mapIndexed { index, text ->
            line(if (added) "add" else "context", if (added) null else index + 1, index + 1, text)
          },
        ),
      )
    }
    val range = if (mode == "branch") listOf("--merge-base", against) else listOf(against)
    val paths = listOfNotNull(file.oldPath, file.path)
    return parseHunks(output("diff", "-M", *range.toTypedArray(), "--", *paths.toTypedArray()))
  }

  private fun fields(output: String) = output.split('\u0000').filter { it.isNotEmpty() }

  private fun textLines(bytes: ByteArray): List<String> =
    String(bytes, Charsets.UTF_8).removeSuffix("\n").takeIf { it.isNotEmpty() }?.split('\n') ?: emptyList()
}

private val HUNK_HEADER = Regex("""^@@ -(\d+)(?:,(\d+))? \+(\d+)(?:,(\d+))? @@""")

/** Parses a unified diff's hunks; the file headers before the first @@ are skipped. */
private fun parseHunks(diff: String): List<Map<String, Any?>> {
  val hunks = mutableListOf<Map<String, Any?>>()
  var lines: MutableList<Map<String, Any?>>? = null
  var oldLine = 0
  var newLine = 0
  for (text in diff.removeSuffix("\n").split('\n')) {
    val header = HUNK_HEADER.find(text)
    if (header != null) {
      val (oldStart, oldCount, newStart, newCount) = header.destructured
      oldLine = oldStart.toInt()
      newLine = newStart.toInt()
      lines = mutableListOf()
      hunks += mapOf(
        "header" to text,
        "oldStart" to oldLine,
        "oldLines" to (oldCount.toIntOrNull() ?: 1),
        "newStart" to newLine,
        "newLines" to (newCount.toIntOrNull() ?: 1),
        "lines" to lines,
      )
      continue
    }
    val current = lines ?: continue
    when (text.firstOrNull()) {
      ' ' -> current += line("context", oldLine++, newLine++, text.substring(1))
      '+' -> current += line("add", null, newLine++, text.substring(1))
      '-' -> current += line("delete", oldLine++, null, text.substring(1))
    }
  }
  return hunks
}

private fun line(kind: String, oldLine: Int?, newLine: Int?, text: String): Map<String, Any?> =
  mapOf("kind" to kind, "oldLine" to oldLine, "newLine" to newLine, "text" to text)
