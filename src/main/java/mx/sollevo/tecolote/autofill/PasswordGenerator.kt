/*
 * Builds 20-character random passwords from four character sets, with the easily confused
 * characters "Il1O0" removed. One character is drawn from each set, the other sixteen come from
 * the joined alphabet, and then the array is shuffled. This guarantees every set appears in each
 * password.
 */
package mx.sollevo.tecolote.autofill

import java.security.SecureRandom
import java.util.Random

/**
 * Random password synthesizer. Each character class contributes exactly one slot, the
 * remaining positions are drawn from the full alphabet, and the buffer is then Fisher–Yates
 * shuffled, so every class is present by construction.
 *
 * The [CharArray] scratch buffer that holds the candidate is zero-filled before the function
 * returns.
 */
object PasswordGenerator {
  const val LENGTH = 20
  const val AMBIGUOUS = "Il1O0"

  private fun strip(s: String): String = buildString {
    for (c in s) if (c !in AMBIGUOUS) append(c)
  }

  /**
   * After stripping, UPPER has 24 characters, LOWER 25, DIGITS 8 and SYMBOLS 32, so ALPHABET has
   * 89.
   */
  val UPPER: String = strip("ABCDEFGHIJKLMNOPQRSTUVWXYZ")
  val LOWER: String = strip("abcdefghijklmnopqrstuvwxyz")
  val DIGITS: String = strip("0123456789")
  val SYMBOLS: String = strip("!\"#\$%&'()*+,-./:;<=>?@[\\]^_`{|}~")

  val CLASSES: List<String> = listOf(UPPER, LOWER, DIGITS, SYMBOLS)
  val ALPHABET: String = CLASSES.joinToString("")

  private val defaultRandom: SecureRandom by lazy { SecureRandom() }

  /**
   * Any java.util.Random can be passed in, so a seeded one gives repeatable output. By default it
   * uses SecureRandom.
   */
  fun generate(random: Random = defaultRandom): String {
    val out = CharArray(LENGTH)
    // Seed one slot per class, fill the rest from the joined alphabet, then Fisher–Yates shuffle.
    var i = 0
    for (cls in CLASSES) out[i++] = cls[random.nextInt(cls.length)]
    while (i < LENGTH) out[i++] = ALPHABET[random.nextInt(ALPHABET.length)]
    // For j going down from 19 to 1, k is chosen from 0 to j, so every position can end up
    // anywhere.
    for (j in LENGTH - 1 downTo 1) {
      val k = random.nextInt(j + 1)
      val tmp = out[j]; out[j] = out[k]; out[k] = tmp
    }
    val result = String(out)
    // The scratch array is zeroed, but the returned String still holds the password.
    out.fill('\u0000')
    return result
  }
}
