// Stand-in for the host's error DTO.
package jetbrains.jetpass.rest.dto

class ErrorJSON(val error: String, val error_description: String?)
