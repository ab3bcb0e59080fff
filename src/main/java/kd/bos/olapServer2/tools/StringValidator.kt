package kd.bos.olapServer2.tools

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MetadataTypes

object StringValidator {
    /**
     * Characters a cube, dimension, measure, rule or scope name may not hold: the owner-name
     * separator '.', and those a file name may not hold, since cube names name folders.
     */
    private const val illegalNameChars = ".\\/:*?\"<>|"

    /**
     * Throws when name is blank or holds an illegal or control character.
     */
    fun validate(name: String) {
        if (name.isBlank() || name.any { it < ' ' || illegalNameChars.indexOf(it) >= 0 }) {
            throw Res.getIllegalArgumentException(Res.StringValidatorException_1, name)
        }
    }

    /**
     * Throws when a member name is blank or holds a control character.
     */
    fun validateMember(name: String) {
        if (name.isBlank() || name.any { it < ' ' }) {
            throw Res.getIllegalArgumentException(Res.StringValidatorException_1, name)
        }
    }

    /**
     * Splits an owner name such as "Sales.Account.Profit" into its parts and checks that part 0 is
     * this cube, that the part count fits the type, and that the named dimension and member exist.
     * Member owners have 2 parts (cube, dimension), piecewise expressions 3 (cube, dimension,
     * member; the member name may hold dots), data scopes 1 or 4, the others 1.
     */
    fun validateOwnerUniqueName(cube: Cube, ownerUniqueName: String, type: MetadataTypes): List<String> {
        val limit = when (type) {
            MetadataTypes.Member -> 2
            MetadataTypes.PiecewiseExpression, MetadataTypes.AggFactor -> 3
            MetadataTypes.CubeDataScope -> 4
            else -> 1
        }
        val parts = ownerUniqueName.split('.', limit = limit)
        val countMatches = parts.size == limit || (type == MetadataTypes.CubeDataScope && parts.size == 1)
        if (!countMatches || !parts[0].equals(cube.name, ignoreCase = true) || parts.any { it.isEmpty() }) {
            throw Res.getIllegalArgumentException(Res.StringValidatorException_2, ownerUniqueName, cube.name)
        }
        if (type == MetadataTypes.Member || type == MetadataTypes.PiecewiseExpression || type == MetadataTypes.AggFactor) {
            val dimension = cube.dimensions.tryGet(parts[1])
                ?: throw Res.getIllegalArgumentException(Res.StringValidatorException_2, ownerUniqueName, cube.name)
            if (type != MetadataTypes.Member && dimension.members.tryGet(parts[2]) == null) {
                throw Res.getIllegalArgumentException(Res.StringValidatorException_2, ownerUniqueName, cube.name)
            }
        }
        return parts
    }
}
