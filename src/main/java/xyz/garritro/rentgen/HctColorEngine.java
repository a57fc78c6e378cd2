/*
 * Converts an sRGB accent color into hue, chroma and tone using a CAM16 forward model with fixed
 * viewing conditions, then builds a light or dark color scheme by solving every requested
 * hue/chroma/tone back to an ARGB int. generateScheme calls colorToHct once and then calls
 * solveColor for each scheme role. solveColor bisects CAM16 lightness J in findByJ, which calls
 * argbFromJch and treats a result of 0 as out of gamut. If no J reaches the target luminance,
 * solveColor lowers the chroma by bisection. All shared state is static constants, so calls need
 * no particular order.
 */
package xyz.garritro.rentgen;

import android.graphics.Color;

/**
 * HCT (CAM16 + тон L*) на чистом Java. Строит схему в стиле Material You:
 * - Primary: Chroma 32-44
 * - Secondary: Chroma 16
 * - Tertiary: оттенок +60°, Chroma 24
 * - Neutral: Chroma 5.0 / Variant: Chroma 8.0
 * Для почти серых цветов (Chroma < 3) вся схема строится без насыщенности.
 */
public final class HctColorEngine {

    private HctColorEngine() {}

    // ── CAM16 & XYZ constants ─────────────────────────────

    /** sRGB → XYZ D65 matrix */
    private static final double[][] SRGB_TO_XYZ = {
            {0.41233895, 0.35762064, 0.18051042},
            {0.2126,     0.7152,     0.0722    },
            {0.01932141, 0.11916382, 0.95034478},
    };

    /** XYZ D65 → linear sRGB matrix */
    private static final double[][] XYZ_TO_SRGB = {
            {3.2413774792388685,  -1.5376652402851851, -0.49885366846268053},
            {-0.9691452513005321,  1.8758853451067872,  0.04156585616912061},
            {0.05562093689691305, -0.20395524564742123,  1.0571799111220335},
    };

    /** CAM16 viewing conditions constants */
    private static final double VC_FL     = 0.3884814537800353;
    /**
     * These precomputed viewing-condition values are used by both colorToHct and argbFromJch, so
     * changing one side without the other breaks the round trip between the forward and inverse
     * transforms.
     */
    private static final double VC_NBB    = 1.0169191804458755;
    private static final double VC_NCB    = 1.0169191804458755;
    private static final double VC_N      = 0.18418651851244416;
    private static final double VC_C      = 0.69;
    private static final double VC_NC     = 1.0;
    private static final double VC_Z      = 1.909169568483652;
    private static final double VC_AW     = 29.980997194447333;
    private static final double[] VC_RGB_D = {1.02117770275752, 0.9863077294280124, 0.9339605082802299};

    // ── Basic Math Helpers ──────────────────────────────────────────────────

    private static double linearized(int c8) {
        // Decodes the sRGB transfer curve and scales the result to 0..100: 255 gives c=1 and
        // ((1+0.055)/1.055)^2.4 = 1, so it returns 100, and 0 returns 0.
        double c = c8 / 255.0;
        return (c <= 0.040449936 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4)) * 100.0;
    }

    private static int delinearized(double rLinear) {
        double rNorm = rLinear / 100.0;
        double unlinearized = rNorm <= 0.0031308
                ? 12.92 * rNorm
                : 1.055 * Math.pow(rNorm, 1.0 / 2.4) - 0.055;
        // Clamping to 0..255 keeps an out-of-range linear value from spilling into neighbouring
        // channels when argbFromLinrgb shifts it: 100 gives rNorm 1, then 1.055−0.055 = 1, which
        // becomes 255.
        return Math.max(0, Math.min(255, (int) Math.round(unlinearized * 255.0)));
    }

    private static double labF(double t) {
        // Applies the CIELAB f function, which is a cube root above 216/24389 and a linear segment
        // below it so that the function stays finite and continuous near black.
        return t > 216.0 / 24389.0 ? Math.cbrt(t) : (24389.0 / 27.0 * t + 16.0) / 116.0;
    }

    private static double labInvf(double f) {
        double ft3 = f * f * f;
        return ft3 > 216.0 / 24389.0 ? ft3 : (116.0 * f - 16.0) / (24389.0 / 27.0);
    }

    private static double yFromLstar(double ltStar) {
        // Converts L* to Y on a 0..100 scale. L*=100 gives f=1 and Y=100. L*=50 gives
        // f=66/116≈0.569, whose cube is ≈0.1842, so Y≈18.42.
        return 100.0 * labInvf((ltStar + 16.0) / 116.0);
    }

    private static double lstarFromY(double y) {
        // Inverts yFromLstar, so tone and Y convert back and forth through the same CIELAB curve.
        return 116.0 * labF(y / 100.0) - 16.0;
    }

    /**
     * Alpha is always 0xFF, so a result from here is never 0. argbFromJch and findByJ rely on 0
     * as their out-of-gamut marker.
     */
    private static int argbFromLinrgb(double r, double g, double b) {
        return 0xFF000000
                | (delinearized(r) << 16)
                | (delinearized(g) << 8)
                | delinearized(b);
    }

    private static double sanitizeDegreesDouble(double d) {
        // Java's % keeps the sign of the dividend, so −30 stays −30 and the next line adds 360 to
        // give 330. The result is always in [0, 360).
        d %= 360.0;
        if (d < 0) d += 360.0;
        return d;
    }

    private static double clamp(double x, double lo, double hi) {
        return Math.max(lo, Math.min(hi, x));
    }

    // ── CAM16 Forward Transform ────────────────────────────────────────────

    /**
     * Оттенок, насыщенность и тон цвета.
     */
    public static final class Cam16Hct {
        public final double hue;
        public final double chroma;
        public final double tone; // Tone L* (0-100)
        public Cam16Hct(double hue, double chroma, double tone) {
            this.hue = hue; this.chroma = chroma; this.tone = tone;
        }
    }

    /**
     * The alpha channel of argb is ignored. Tone comes from CIE Y through L*, not from CAM16 J, so
     * tone and chroma are measured on different scales.
     */
    public static Cam16Hct colorToHct(int argb) {
        double rLin = linearized(Color.red(argb));
        double gLin = linearized(Color.green(argb));
        double bLin = linearized(Color.blue(argb));

        // The linear channels are on 0..100, so the XYZ values are on 0..100 too, and white gives
        // Y=100.
        double xRaw = SRGB_TO_XYZ[0][0] * rLin + SRGB_TO_XYZ[0][1] * gLin + SRGB_TO_XYZ[0][2] * bLin;
        double yRaw = SRGB_TO_XYZ[1][0] * rLin + SRGB_TO_XYZ[1][1] * gLin + SRGB_TO_XYZ[1][2] * bLin;
        double zRaw = SRGB_TO_XYZ[2][0] * rLin + SRGB_TO_XYZ[2][1] * gLin + SRGB_TO_XYZ[2][2] * bLin;

        // Each row maps XYZ to a cone-like response and then scales it by that channel's
        // adaptation factor in VC_RGB_D.
        double rAdapted = VC_RGB_D[0] * (0.401288 * xRaw + 0.650173 * yRaw - 0.051461 * zRaw);
        double gAdapted = VC_RGB_D[1] * (-0.250268 * xRaw + 1.204414 * yRaw + 0.045854 * zRaw);
        double bAdapted = VC_RGB_D[2] * (-0.002079 * xRaw + 0.048952 * yRaw + 0.953127 * zRaw);

        // Нелинейное сжатие адаптированных откликов
        double rPow = Math.pow(Math.abs(rAdapted) * VC_FL / 100.0, 0.42);
        double gPow = Math.pow(Math.abs(gAdapted) * VC_FL / 100.0, 0.42);
        double bPow = Math.pow(Math.abs(bAdapted) * VC_FL / 100.0, 0.42);
        // The power uses the absolute value to avoid NaN, and signum restores the sign, so
        // negative adapted responses stay negative after compression.
        double rCompressed = Math.signum(rAdapted) * 400.0 * rPow / (rPow + 27.13);
        double gCompressed = Math.signum(gAdapted) * 400.0 * gPow / (gPow + 27.13);
        double bCompressed = Math.signum(bAdapted) * 400.0 * bPow / (bPow + 27.13);

        // a and b are the opponent axes that give the hue angle, p2 is the achromatic signal that
        // gives J, and u is the divisor used for t.
        double a = (11.0 * rCompressed + -12.0 * gCompressed + bCompressed) / 11.0;
        double b = (rCompressed + gCompressed - 2.0 * bCompressed) / 9.0;
        double p2 = (20.0 * gCompressed + rCompressed * 40.0 + bCompressed) / 20.0;
        double u = (20.0 * rCompressed + 20.0 * gCompressed + 21.0 * bCompressed) / 20.0;
        double achromaticRatio = (p2 * VC_NBB) / VC_AW;

        double angle = Math.atan2(b, a);
        double hueDegrees = sanitizeDegreesDouble(angle * 180.0 / Math.PI);

        double J = 100.0 * Math.pow(achromaticRatio, VC_C * VC_Z);

        double huePrime = (hueDegrees < 20.14) ? hueDegrees + 360.0 : hueDegrees;
        double eHue = 0.25 * (Math.cos(huePrime * Math.PI / 180.0 + 2.0) + 3.8);
        double p1 = 3846.153846153846 * eHue * VC_NC * VC_NCB;
        // hypot(a, b) is the magnitude of the opponent vector. For a grey input a and b are near
        // 0, so t, alpha and C come out near 0.
        double t = (p1 * Math.hypot(a, b)) / (u + 0.305);

        double alpha = Math.pow(t, 0.9) * Math.pow(1.64 - Math.pow(0.29, VC_N), 0.73);
        double C = alpha * Math.sqrt(J / 100.0);

        // Example: pure black gives all responses 0, so J=0, C=0 and Lstar=0.
        double Lstar = lstarFromY(yRaw);

        return new Cam16Hct(hueDegrees, C, Lstar);
    }

    // ── CAM16 Inverse Transform ────────────────────────────────────────────

    private static double invComp(double d, double divisor) {
        // Undoes the compression in colorToHct. From d = 400·x/(x+27.13), it solves x =
        // 27.13·|d|/(400−|d|). Negative quotients are clamped to 0 before the power 1/0.42, the
        // scale by 100/VC_FL and the division by the adaptation factor.
        double val = Math.max(0, (27.13 * Math.abs(d)) / (400.0 - Math.abs(d)));
        return Math.signum(d) * (100.0 / VC_FL) * Math.pow(val, 1.0 / 0.42) / divisor;
    }

    /** Возвращает 0, если цвет выходит за пределы sRGB. */
    private static int argbFromJch(double jVal, double cVal, double hVal) {
        // Near-zero chroma or J skips all hue math and returns a grey with three equal channels.
        if (cVal <= 0.0001 || jVal <= 0.0001) {
            double y = yFromLstar(lstarFromY(Math.pow(jVal / 100.0, 0.7591129600237239) * 100.0));
            return argbFromLinrgb(y, y, y);
        }

        double pJ = jVal / 100.0;
        // Inverts C = alpha·sqrt(J/100) and the alpha formula from colorToHct to get the t value
        // the target chroma needs.
        double alphaDesired = cVal / Math.sqrt(pJ) / Math.pow(1.64 - Math.pow(0.29, VC_N), 0.73);
        double tDesired = Math.pow(alphaDesired, 1.0 / 0.9);

        double huePrime = hVal * Math.PI / 180.0;
        double eHue = 0.25 * (Math.cos(huePrime + 2.0) + 3.8);
        double p1Desired = 3846.153846153846 * eHue * VC_NC * VC_NCB;

        // Inverts J = 100·ratio^(c·z) to recover the achromatic signal p2 for the requested J.
        double p2Desired = Math.pow(pJ, 1.0 / (VC_C * VC_Z)) * VC_AW / VC_NBB;
        double hSin = Math.sin(huePrime);
        double hCos = Math.cos(huePrime);
        // Solves for the opponent-vector length gamma from t, p2 and the hue's sine and cosine,
        // then splits it into a and b.
        double gammaDesired = 23.0 * (p2Desired + 0.305) * tDesired
                / (23.0 * p1Desired + 11.0 * tDesired * hCos + 108.0 * tDesired * hSin);

        double a = gammaDesired * hCos;
        double b = gammaDesired * hSin;

        // Recombines p2, a and b into the three compressed cone responses, and invComp expands
        // each back to an adapted linear response.
        double rcFinal = invComp((460.0 * p2Desired + 451.0 * a + 288.0 * b) / 1403.0, VC_RGB_D[0]);
        double gcFinal = invComp((460.0 * p2Desired - 891.0 * a - 261.0 * b) / 1403.0, VC_RGB_D[1]);
        double bcFinal = invComp((460.0 * p2Desired - 220.0 * a - 6300.0 * b) / 1403.0, VC_RGB_D[2]);

        // Maps cone space back to XYZ, and the next block converts XYZ to linear sRGB on 0..100.
        double rX = 1.86206786 * rcFinal - 1.01125463 * gcFinal + 0.14918677 * bcFinal;
        double rY = 0.38752654 * rcFinal + 0.62144744 * gcFinal - 0.00897398 * bcFinal;
        double rZ = -0.01584150 * rcFinal - 0.03412294 * gcFinal + 1.04996444 * bcFinal;

        double rLinTest = XYZ_TO_SRGB[0][0] * rX + XYZ_TO_SRGB[0][1] * rY + XYZ_TO_SRGB[0][2] * rZ;
        double gLinTest = XYZ_TO_SRGB[1][0] * rX + XYZ_TO_SRGB[1][1] * rY + XYZ_TO_SRGB[1][2] * rZ;
        double bLinTest = XYZ_TO_SRGB[2][0] * rX + XYZ_TO_SRGB[2][1] * rY + XYZ_TO_SRGB[2][2] * rZ;

        // The ±0.01 margin absorbs rounding noise. Anything further outside 0..100 is rejected
        // with the 0 marker, which findByJ and solveColor check for.
        if (rLinTest < -0.01 || rLinTest > 100.01 || gLinTest < -0.01 || gLinTest > 100.01 || bLinTest < -0.01 || bLinTest > 100.01) {
            return 0; // Отбракован за пределами RGB
        }

        // Clamping removes the small overshoot that the tolerance above lets through.
        return argbFromLinrgb(clamp(rLinTest, 0, 100), clamp(gLinTest, 0, 100), clamp(bLinTest, 0, 100));
    }

    /**
     * Bisects J over [0, 100] for 22 steps, which narrows the interval to 100/2^22 ≈ 2.4e-5. It
     * keeps the in-gamut candidate whose Y is closest to yRefTarget and accepts it only if that Y
     * error is below 0.8 on the 0..100 scale.
     */
    private static int findByJ(double hVal, double cVal, double tVal, double yRefTarget) {
        double jLow = 0, jHigh = 100;
        double errorBest = Double.MAX_VALUE;
        int solutionBest = 0;

        for (int n = 0; n < 22; n++) {
            double jMid = (jLow + jHigh) * 0.5;
            int c16Col = argbFromJch(jMid, cVal, hVal);

            if (c16Col == 0) {
                // When the midpoint is out of gamut, light tones (above 50) move the search up and
                // darker tones move it down.
                if (tVal > 50) jLow = jMid; else jHigh = jMid;
                continue;
            }

            double rLin = linearized(Color.red(c16Col));
            double gLin = linearized(Color.green(c16Col));
            double bLin = linearized(Color.blue(c16Col));
            // Only the Y row of the sRGB-to-XYZ matrix is needed, because candidates are compared
            // against yRefTarget.
            double yLin = SRGB_TO_XYZ[1][0] * rLin + SRGB_TO_XYZ[1][1] * gLin + SRGB_TO_XYZ[1][2] * bLin;

            double diff = Math.abs(yLin - yRefTarget);
            if (diff < errorBest) {
                errorBest = diff;
                solutionBest = c16Col;
            }

            // The bisection assumes that Y rises with J, so a candidate that is too dark raises
            // the lower bound.
            if (yLin < yRefTarget) jLow = jMid;
            else jHigh = jMid;
        }

        if (solutionBest != 0 && errorBest < 0.8) return solutionBest;
        return 0;
    }

    public static int solveColor(double hVal, double cVal, double tVal) {
        // The tone extremes short-circuit to opaque black and white. Example: onPrimary in the
        // light scheme asks for tone 100 and gets 0xFFFFFFFF.
        if (tVal <= 0.0001) return 0xFF000000;
        if (tVal >= 99.9999) return 0xFFFFFFFF;
        // A zero-chroma request yields a grey at the target tone. Tone 50 gives Y≈18.42, which
        // delinearizes to about 0.466·255 ≈ 119, so the result is 0xFF777777.
        if (cVal <= 0.0001) {
            double y = yFromLstar(tVal);
            return argbFromLinrgb(y, y, y);
        }

        hVal = sanitizeDegreesDouble(hVal);
        double yRefTarget = yFromLstar(tVal);

        int firstSolution = findByJ(hVal, cVal, tVal, yRefTarget);
        if (firstSolution != 0) return firstSolution;

        // Снижаем насыщенность бинарным поиском, пока цвет не попадёт в sRGB
        double chromaLow = 0, chromaHigh = cVal;
        int bestGuess = 0;

        for (int n = 0; n < 14; n++) {
            double chromaMid = (chromaLow + chromaHigh) * 0.5;
            int solution = findByJ(hVal, chromaMid, tVal, yRefTarget);

            if (solution != 0) {
                chromaLow = chromaMid;
                bestGuess = solution;
            } else {
                chromaHigh = chromaMid;
            }
        }
        if (bestGuess != 0) return bestGuess;

        // If no reduced chroma reaches the target luminance, the result is a grey at the requested
        // tone.
        double y = yFromLstar(tVal);
        return argbFromLinrgb(y, y, y);
    }

    // ── Scheme generation (Material You tones) ──────────────────

    public static final class M3Scheme {
        /**
         * Each field holds an opaque ARGB int produced by solveColor.
         */
        public final int primary, onPrimary, primaryContainer, onPrimaryContainer;
        public final int secondary, onSecondary, secondaryContainer, onSecondaryContainer;
        public final int tertiary, onTertiary, tertiaryContainer, onTertiaryContainer;
        public final int background, onBackground, surface, onSurface;
        public final int surfaceVariant, onSurfaceVariant;
        public final int surfaceContainerLowest, surfaceContainerLow, surfaceContainer;
        public final int surfaceContainerHigh, surfaceContainerHighest;
        public final int outline, outlineVariant;

        /**
         * Takes 25 positional ints, and generateScheme passes them in exactly this order for both
         * the light and dark branches, so reordering parameters silently swaps roles.
         */
        public M3Scheme(
                int primary, int onPrimary, int primaryContainer, int onPrimaryContainer,
                int secondary, int onSecondary, int secondaryContainer, int onSecondaryContainer,
                int tertiary, int onTertiary, int tertiaryContainer, int onTertiaryContainer,
                int background, int onBackground, int surface, int onSurface,
                int surfaceVariant, int onSurfaceVariant,
                int surfaceContainerLowest, int surfaceContainerLow, int surfaceContainer,
                int surfaceContainerHigh, int surfaceContainerHighest,
                int outline, int outlineVariant
        ) {
            this.primary = primary; this.onPrimary = onPrimary;
            this.primaryContainer = primaryContainer; this.onPrimaryContainer = onPrimaryContainer;
            this.secondary = secondary; this.onSecondary = onSecondary;
            this.secondaryContainer = secondaryContainer; this.onSecondaryContainer = onSecondaryContainer;
            this.tertiary = tertiary; this.onTertiary = onTertiary;
            this.tertiaryContainer = tertiaryContainer; this.onTertiaryContainer = onTertiaryContainer;
            this.background = background; this.onBackground = onBackground;
            this.surface = surface; this.onSurface = onSurface;
            this.surfaceVariant = surfaceVariant; this.onSurfaceVariant = onSurfaceVariant;
            this.surfaceContainerLowest = surfaceContainerLowest; this.surfaceContainerLow = surfaceContainerLow;
            this.surfaceContainer = surfaceContainer; this.surfaceContainerHigh = surfaceContainerHigh;
            this.surfaceContainerHighest = surfaceContainerHighest;
            this.outline = outline; this.outlineVariant = outlineVariant;
        }
    }

    /**
     * Генерация палитры по акцентному цвету:
     * Primary: Chroma 32-44
     * Secondary: Chroma 16.0
     * Tertiary: оттенок +60°, Chroma 24.0
     * Neutral: Chroma 5.0, Neutral Variant: Chroma 8.0
     */
    public static M3Scheme generateScheme(int accentArgb, boolean isDark) {
        // The accent's alpha is ignored, and only its hue and chroma steer the scheme.
        Cam16Hct hct = colorToHct(accentArgb);
        double hue = hct.hue;
        // Below chroma 3 every chroma becomes 0, so each role falls into solveColor's grey branch
        // and the scheme is pure greys at the listed tones.
        boolean isNeutral = hct.chroma < 3.0;

        // Accent chroma is clamped to 32..44, so 60 becomes 44, 20 becomes 32 and 38 stays 38.
        double pP40 = isNeutral ? 0.0 : clamp(hct.chroma, 32.0, 44.0);
        double sP16 = isNeutral ? 0.0 : 16.0;
        double tP24 = isNeutral ? 0.0 : 24.0;
        double nP5 = isNeutral ? 0.0 : 5.0;
        double nVP8 = isNeutral ? 0.0 : 8.0;

        // The tertiary hue is shifted 60° and wrapped, so 330 becomes 390 and then 30.
        double hT = sanitizeDegreesDouble(hue + 60.0);

        if (isDark) {
            // Dark tones put primary at 80 with onPrimary at 20, background and surface at 6, and
            // surface containers rising from 4 to 22.
            return new M3Scheme(
                    solveColor(hue, pP40, 80),      solveColor(hue, pP40, 20),      solveColor(hue, pP40, 30),      solveColor(hue, pP40, 90),
                    solveColor(hue, sP16, 80),      solveColor(hue, sP16, 20),      solveColor(hue, sP16, 30),      solveColor(hue, sP16, 90),
                    solveColor(hT, tP24, 80),       solveColor(hT, tP24, 20),       solveColor(hT, tP24, 30),       solveColor(hT, tP24, 90),
                    solveColor(hue, nP5, 6),        solveColor(hue, nP5, 90),       solveColor(hue, nP5, 6),        solveColor(hue, nP5, 90),
                    solveColor(hue, nVP8, 30),      solveColor(hue, nVP8, 80),
                    solveColor(hue, nP5, 4),        solveColor(hue, nP5, 10),       solveColor(hue, nP5, 12),       solveColor(hue, nP5, 17),       solveColor(hue, nP5, 22),
                    solveColor(hue, nVP8, 60),      solveColor(hue, nVP8, 30)
            );
        } else {
            // Light tones put primary at 40 with onPrimary at 100 (white), background and surface
            // at 98, and surface containers falling from 100 to 90.
            return new M3Scheme(
                    solveColor(hue, pP40, 40),      solveColor(hue, pP40, 100),     solveColor(hue, pP40, 90),      solveColor(hue, pP40, 10),
                    solveColor(hue, sP16, 40),      solveColor(hue, sP16, 100),     solveColor(hue, sP16, 90),      solveColor(hue, sP16, 10),
                    solveColor(hT, tP24, 40),       solveColor(hT, tP24, 100),      solveColor(hT, tP24, 90),       solveColor(hT, tP24, 10),
                    solveColor(hue, nP5, 98),       solveColor(hue, nP5, 10),       solveColor(hue, nP5, 98),       solveColor(hue, nP5, 10),
                    solveColor(hue, nVP8, 90),      solveColor(hue, nVP8, 30),
                    solveColor(hue, nP5, 100),      solveColor(hue, nP5, 96),       solveColor(hue, nP5, 94),       solveColor(hue, nP5, 92),       solveColor(hue, nP5, 90),
                    solveColor(hue, nVP8, 50),      solveColor(hue, nVP8, 80)
            );
        }
    }
}
